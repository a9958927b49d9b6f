package com.privelix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privelix.server.service.ServiceManager;
import com.privelix.server.service.factory.IpManager;

import gameserver.GameServerLine;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.junit.Test;

/**
 * 服务器列表、进入、排队、白渠道
 */
public class ServerListTest extends IpdTestSupport {

	private static JSONObject serverList(String token, String version) throws Exception {
		return json("/serverList", "token", token, "version", version, "channel", "0");
	}

	private static int status(String token, int serverId) throws Exception {
		// serverOf gives null for an unlisted server, so this throws NullPointerException instead
		// of returning a status.
		return GameServerLineTest.serverOf(serverList(token, "100"), serverId).getInt("status");
	}

	@Test
	public void statusFollowsOnlineShareAndTestServers() throws Exception {
		String udid = unique("list-");
		String token = deviceLogin(udid);
		assertEquals(1, status(token, 2));
		GameServerLine line = line(2, "10.0.4.1,7001", 0, 100);
		try {
			// Pairs of online count and expected status, with capacity 100. Each threshold sits
			// just past 40, 70 and 95, so 40 gives 3 but 41 gives 4.
			int[][] shares = { { 40, 3 }, { 41, 4 }, { 70, 4 }, { 71, 5 }, { 95, 5 }, { 96, 6 } };
			for (int[] share : shares) {
				http("/test", "serverid", "2", "online", share[0] + "");
				assertEquals("online " + share[0], share[1], status(token, 2));
			}
			// 测试服：只有测试用户可进
			http("/serverInfo/updateStatus.action", "serverId", "2", "value", "1");
			// Once server 2 is a test server, a user not on the list sees status 1 and gets entry
			// state "0".
			assertEquals(1, status(token, 2));
			assertEquals("0", json("/ipd", "token", token, "version", "100", "serverid", "2").getString("state"));
			http("/testUser/add.action", "value", udid);
			assertTrue(http("/testUser/list.action").contains(udid));
			assertEquals(0, status(token, 2));
			assertEquals("1", json("/ipd", "token", token, "version", "100", "serverid", "2").getString("state"));
			http("/testUser/remove.action", "value", udid);
			assertEquals(1, status(token, 2));
		} finally {
			// Status is reset to 0 even on failure, so other tests can still enter server 2.
			http("/serverInfo/updateStatus.action", "serverId", "2", "value", "0");
			line.close();
		}
		// An unknown token gives state 0 from serverList, while `/ipd` answers -1.
		assertEquals(0, serverList("no-such-token", "100").getInt("state"));
	}

	@Test
	public void ipdRefusals() throws Exception {
		String token = deviceLogin(unique("ipd-"));
		assertEquals(-1, json("/ipd", "token", "no-such-token", "version", "100", "serverid", "1").getInt("state"));
		assertEquals(-1, json("/ipd", "token", token, "version", "100", "serverid", "999").getInt("state"));
		// 同一IP每秒超过ipcount次时不再应答
		boolean refused = false;
		for (int i = 0; i < config.getInt("ipcount") + 5; i++) {
			refused |= httpFrom("127.0.0.7", "/ipd", "token", token, "version", "100", "serverid", "1").isEmpty();
		}
		assertTrue(refused);

		// 按来源地址计数，每次换转发头也不例外
		IpManager ips = IpManager.getInstance();
		refused = false;
		for (int i = 0; i < config.getInt("ipcount") + 5; i++) {
			// Each request carries a different forwarded header ("c0", "c1", …). It is still
			// refused, so counting follows getRemoteAddr.
			refused |= !ips.filter(request("127.0.0.71", "c" + i));
		}
		assertTrue(refused);
		// 计数每秒重开，不因请求接连不断而一直累加
		int half = config.getInt("ipcount") / 2 + 1;
		boolean passed = true;
		for (int i = 0; i < half; i++) {
			passed &= ips.filter(request("127.0.0.72", null));
		}
		Thread.sleep(600);
		passed &= ips.filter(request("127.0.0.72", null));
		Thread.sleep(600);
		for (int i = 0; i < half; i++) {
			passed &= ips.filter(request("127.0.0.72", null));
		}
		assertTrue(passed);
	}

	/**
	 * The proxy answers getRemoteAddr with remoteAddr and any getHeader call with forwardedFor,
	 * whatever the header name. Every other method returns null.
	 */
	private static HttpServletRequest request(String remoteAddr, String forwardedFor) {
		return (HttpServletRequest) Proxy.newProxyInstance(ServerListTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "getRemoteAddr".equals(
						method.getName()) ? remoteAddr : "getHeader".equals(method.getName()) ? forwardedFor : null);
	}

	@Test
	public void mergedServerSendsToItsNewServer() throws Exception {
		GameServerLine line = line(1, "10.0.5.1,7001", 0, 100);
		try {
			String token = deviceLogin(unique("merge-"));
			// Entering server 3 returns the address of server 1's line.
			assertEquals("10.0.5.1:7001", json("/ipd", "token", token, "version", "100", "serverid", "3").getString("ip"));
			boolean listedAsServer1 = false;
			for (Object o : serverList(token, "100").getJSONArray("serverList")) {
				JSONObject s = (JSONObject) o;
				// The list shows the entry named "三区" under serverId 1.
				listedAsServer1 |= "三区".equals(s.getString("name")) && s.getInt("serverId") == 1;
			}
			assertTrue(listedAsServer1);
		} finally {
			line.close();
		}
	}

	@Test
	public void fullServerQueuesUntilRoomFrees() throws Exception {
		// The queue keys are cleared so positions start at 1 even if an earlier run left entries.
		ServiceManager.getManager().getRedisService().delKeys("2:QUEUING", "2:WAITINGENTER");
		// A line at 100 of 100 makes server 2 full, so joiners are queued.
		GameServerLine line = line(2, "10.0.6.1,7001", 100, 100);
		try {
			String first = deviceLogin(unique("q1-"));
			String second = deviceLogin(unique("q2-"));
			String third = deviceLogin(unique("q3-"));
			assertEquals("1", http("/queuing", "serverid", "2", "token", first));
			assertEquals("2", http("/queuing", "serverid", "2", "token", second));
			assertEquals("3", http("/queuing", "serverid", "2", "token", third));
			// When the second joiner leaves, the third moves up from 3 to 2.
			http("/queuing", "serverid", "2", "token", second, "exit", "true");
			assertEquals("2", http("/queuing", "serverid", "2", "token", third));
			// 空出一个名额(95% - 94)
			http("/test", "serverid", "2", "online", "94");
			// Once room frees, the head of the queue gets "0", and the check is polled because
			// this happens asynchronously.
			waitFor(() -> "0".equals(http("/queuing", "serverid", "2", "token", first)));
			assertEquals("1", http("/queuing", "serverid", "2", "token", third));
		} finally {
			line.close();
		}
	}

	@Test
	public void whiteChannelMarksNewServers() throws Exception {
		// The channel key is cleared so server 1 starts with newserver 0.
		ServiceManager.getManager().getRedisService().delKey("WHITE:CHANNEL");
		GameServerLine line = line(1, "10.0.7.1,7001", 0, 100);
		try {
			String token = deviceLogin(unique("white-"));
			assertEquals(0, GameServerLineTest.serverOf(serverList(token, "100"), 1).getInt("newserver"));
			// The list "0,5" includes the client's channel 0, which flips newserver to 1.
			http("/whiteChannel", "channel", "0,5");
			assertEquals(2, json("/getWhiteChannel").getString("channel").split(",").length);
			assertEquals(1, GameServerLineTest.serverOf(serverList(token, "100"), 1).getInt("newserver"));
		} finally {
			ServiceManager.getManager().getRedisService().delKey("WHITE:CHANNEL");
			line.close();
		}
	}
}
