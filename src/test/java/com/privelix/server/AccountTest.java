/*
 * End-to-end tests of account handling, run through the HTTP endpoints of the shared test support
 * and directly through the account and Redis services. They cover device login, explicit creation
 * and name checks, binding a device account to a name, password change and mail recovery, id
 * lookups and transfer, and persistence to the database. Each test makes fresh names with unique,
 * so tests do not collide over data left in Redis or the database. The state and result codes
 * asserted here are the contract the servlets must keep.
 */
package com.privelix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.privelix.redis.service.impl.RedisService;
import com.privelix.server.bean.Account;
import com.privelix.server.service.IAccountService;
import com.privelix.server.service.ServiceManager;

import gameserver.GameServerLine;

import javax.mail.internet.MimeMessage;

import net.sf.json.JSONObject;

import org.junit.Test;

/**
 * 账号：登录、创建、检查、绑定、密码、转移、持久化
 */
public class AccountTest extends IpdTestSupport {

	/**
	 * The signature covers udid, name, password and channel "0", in the order that create and
	 * register send them.
	 */
	private static JSONObject create(String udid, String username, String password, String email) throws Exception {
		return send("/create", "id", udid, "username", username, "password", password, "channel", "0", "email", email,
				"sign", sign(udid, username, password, "0"));
	}

	private static JSONObject register(String udid, String username, String password, String email)
			throws Exception {
		return send("/register", "id", udid, "username", username, "password", password, "channel", "0", "email",
				email, "sign", sign(udid, username, password, "0"));
	}

	private static int result(JSONObject answer) {
		return answer.getInt("result");
	}

	@Test
	public void deviceLoginMakesItsAccount() throws Exception {
		String udid = unique("dev-");
		JSONObject answer = load(udid, udid, udid, "1.0.0", "0");
		assertEquals(1, answer.getInt("state"));
		assertEquals(1, answer.getInt("isNew"));
		assertFalse(answer.getString("token").isEmpty());
		assertTrue(answer.getJSONObject("serverInfo").has("serverId"));
		assertEquals("欢迎", answer.getJSONArray("bullitenList").getJSONObject(0).getString("title"));
		assertEquals(udid, ServiceManager.getManager().getAccountService().getAccountByName(udid).getUdid());
	}

	@Test
	public void loadRefusals() throws Exception {
		String name = unique("n");
		assertEquals(200, result(create(unique("udid-"), name, "secret1", "")));
		assertEquals(1, load("other-device", name, "secret1", "1.0.0", "0").getInt("state"));
		assertEquals(500, load("other-device", name, "wrong12", "1.0.0", "0").getInt("state"));
		assertEquals(400, load("other-device", unique("nobody"), "secret1", "1.0.0", "0").getInt("state"));
		// 版本不被渠道允许
		assertEquals(0, load("other-device", name, "secret1", "9.9.9", "0").getInt("state"));
		assertEquals(600, load("locked-device-0001", "locked-device-0001", "x", "1.0.0", "0").getInt("state"));
		// 验签失败
		assertTrue(send("/load", "id", "d", "username", name, "password", "secret1", "version", "1.0.0",
				"channel", "0", "sign", "bad").isEmpty());
	}

	@Test
	public void createAndCheck() throws Exception {
		String udid = unique("udid-");
		String name = unique("c");
		assertEquals(200, result(send("/check", "username", name)));
		assertEquals(200, result(create(udid, name, "secret1", "a@b.com")));
		assertEquals(400, result(send("/check", "username", name)));
		assertEquals(400, result(create(udid, name, "secret1", "")));
		assertEquals(500, result(create(udid, "_bad name", "secret1", "")));
		// 每个设备最多maxaccount个账号
		for (int i = 1; i < config.getInt("maxaccount"); i++) {
			assertEquals(200, result(create(udid, unique("c"), "secret1", "")));
		}
		assertEquals(500, result(create(udid, unique("c"), "secret1", "")));
	}

	@Test
	public void registerBindsTheDeviceAccount() throws Exception {
		String udid = unique("reg-");
		deviceLogin(udid);
		Account device = ServiceManager.getManager().getAccountService().getAccountByName(udid);
		String name = unique("r");
		assertEquals(200, result(register(udid, name, "secret1", "")));
		Account bound = ServiceManager.getManager().getAccountService().getAccountByName(name);
		assertEquals(device.getId(), bound.getId());
		assertEquals("secret1", bound.getPassword());
		assertEquals(400, result(register(unique("reg-"), name, "secret1", "")));
		// 名为某设备udid、却已有自己账号名的账号
		String taken = unique("taken");
		create(unique("udid-"), taken, "secret1", "");
		assertEquals(300, result(register(taken, unique("r"), "secret1", "")));
	}

	@Test
	public void modifyPassword() throws Exception {
		String name = unique("m");
		create(unique("udid-"), name, "secret1", "");
		assertEquals(500, result(send("/modifyPassword", "username", name, "password", "wrong12", "newpassword",
				"secret2", "sign", sign(name, "wrong12", "secret2"))));
		assertEquals(200, result(send("/modifyPassword", "username", name, "password", "secret1", "newpassword",
				"secret2", "sign", sign(name, "secret1", "secret2"))));
		assertEquals(1, load("d", name, "secret2", "1.0.0", "0").getInt("state"));
		// 改成别人的账号名时，不覆盖别人的账号
		String other = unique("m");
		create(unique("udid-"), other, "secret1", "");
		IAccountService accounts = ServiceManager.getManager().getAccountService();
		// The rename is done through the service directly; the other account must still log in
		// with its own password.
		accounts.update(accounts.getAccountByName(name).getId(), other, "secret3");
		assertEquals(1, load("d", other, "secret1", "1.0.0", "0").getInt("state"));
	}

	@Test
	public void findPasswordMailsIt() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(config.getInt("mail.smtp.port"),
				config.getString("mail.smtp.host"), "smtp"));
		mail.start();
		try {
			String name = unique("f");
			create(unique("udid-"), name, "secret1", "f@example.com");
			assertEquals(300, result(send("/findPassword", "username", name, "email", "x@example.com")));
			assertEquals(200, result(send("/findPassword", "username", name, "email", "f@example.com")));
			assertTrue(mail.waitForIncomingEmail(10000, 1));
			MimeMessage message = mail.getReceivedMessages()[0];
			assertEquals("f@example.com", message.getAllRecipients()[0].toString());
			assertTrue(GreenMailUtil.getBody(message).length() > 0);
			assertTrue(message.getContent().toString().contains("secret1"));
		} finally {
			mail.stop();
		}
	}

	@Test
	public void transferAndLookups() throws Exception {
		String oldName = unique("o");
		String newName = unique("n");
		create(unique("udid-"), oldName, "secret1", "o@example.com");
		create(unique("udid-"), newName, "secret1", "");
		int oldId = json("/getAccountId", "username", oldName).getInt("id");
		assertEquals("o@example.com", json("/getEmail", "username", oldName).getString("email"));
		assertEquals(400, json("/getEmail", "username", unique("none")).getInt("result"));
		assertEquals(403, JSONObject.fromObject(httpFrom("127.0.0.9", "/getAccountId", "username", oldName))
				.getInt("result"));
		assertEquals("403", JSONObject.fromObject(httpFrom("127.0.0.9", "/transferAccount", "oldId", "1", "newId",
				"2")).getString("result"));

		int newId = json("/getAccountId", "username", newName).getInt("id");
		assertEquals("200", json("/transferAccount", "oldId", oldId + "", "newId", newId + "").getString("result"));
		// 新账号名下是旧账号的数据
		assertEquals(oldId, json("/getAccountId", "username", newName).getInt("id"));
		assertEquals(400, json("/getAccountId", "username", oldName).getInt("result"));
		assertEquals("400", json("/transferAccount", "oldId", "0", "newId", newId + "").getString("result"));

		assertEquals("300", json("/batchTransferAccount", "oldId", "1,2", "newId", "3").getString("result"));
	}

	@Test
	public void enteredAccountsArePersistedAndLoadedBack() throws Exception {
		IAccountService accounts = ServiceManager.getManager().getAccountService();
		RedisService redis = ServiceManager.getManager().getRedisService();
		// A game server line on server 2 lets the /ipd call complete, and the account's status
		// then reaches 2, which createPersisted uses to pick it up.
		GameServerLine line = line(2, "10.0.3.1,7001", 0, 100);
		String udid = unique("db-");
		String token = deviceLogin(udid);
		json("/ipd", "token", token, "version", "100", "serverid", "2");
		waitFor(() -> accounts.getAccountByName(udid).getStatus() == 2);
		line.close();
		int id = accounts.getAccountByName(udid).getId();
		accounts.createPersisted();

		// Deleting both Redis keys forces the next login to read the account from the database;
		// isNew 0 and the same id show that it was stored.
		redis.delKeys("ACCOUNT:NAME:" + udid, "ACCOUNT:ID:" + id);
		JSONObject answer = load(udid, udid, udid, "1.0.0", "0");
		assertEquals(0, answer.getInt("isNew"));
		assertEquals(id, accounts.getAccountByName(udid).getId());

		redis.delKeys("ACCOUNT:NAME:" + udid, "ACCOUNT:ID:" + id);
		accounts.dbToRedis();
		assertEquals(udid, redis.get("ACCOUNT:ID:" + id));
		assertTrue(redis.hgetAll("ACCOUNT:NAME:" + udid).get("loginTimes").contains("\"2\""));

		// 首次保存失败(邮箱超出列宽)的账号，下次仍会存入数据库
		String name = unique("fail-");
		// The email is 101 x's plus "@example.com". Forcing status 2 in Redis makes
		// createPersisted try it, that try fails, and the retry after clearing the email succeeds;
		// reloading after deleting the keys must then give the same id.
		Account failing = accounts.createAccount(name, "secret1", name, 0, "x".repeat(101) + "@example.com");
		redis.hset("ACCOUNT:NAME:" + name, "status", "2");
		accounts.getAccountByName(name);
		accounts.createPersisted();
		redis.hset("ACCOUNT:NAME:" + name, "email", "");
		accounts.getAccountByName(name);
		accounts.createPersisted();
		redis.delKeys("ACCOUNT:NAME:" + name, "ACCOUNT:ID:" + failing.getId());
		assertEquals(failing.getId(), accounts.getAccountByName(name).getId());
	}
}
