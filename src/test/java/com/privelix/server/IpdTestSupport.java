package com.privelix.server;

import com.privelix.server.ipd.Main;
import com.privelix.server.service.ServiceManager;
import com.privelix.server.util.MD5;

import gameserver.GameServerLine;

import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.BeforeClass;

/**
 * 启动ipd(Main)一次，供各测试通过HTTP与替身线路使用
 */
public abstract class IpdTestSupport {

	/**
	 * Stays null until the first startIpd, so it also marks ipd as started and keeps a second test
	 * class from calling Main again.
	 */
	protected static PropertiesConfiguration config;

	@BeforeClass
	public static void startIpd() {
		if (config == null) {
			Main.main(new String[0]);
			config = ServiceManager.getManager().getConfiguration();
		}
	}

	/** 从本机的给定来源地址(127.0.0.x，null为本机地址)请求，参数成对给出；带上冒充白名单地址的转发头，不应被采信 */
	protected static String httpFrom(String ip, String path, String... params) throws Exception {
		StringBuilder query = new StringBuilder();
		// Params come in name/value pairs: ("token", "a b") gives "?token=a+b".
		for (int i = 0; i < params.length; i += 2) {
			query.append(i == 0 ? "?" : "&").append(params[i]).append("=")
					.append(URLEncoder.encode(params[i + 1], "utf-8"));
		}
		// Binds the local end to the given source address with an ephemeral port; a null address
		// leaves the choice to the system.
		try (Socket socket = new Socket(config.getString("localip"), config.getInt("http"),
				ip == null ? null : InetAddress.getByName(ip), 0)) {
			// HTTP/1.0 has the server close the connection after replying, which lets readAllBytes
			// return.
			socket.getOutputStream().write(("GET " + path + query + " HTTP/1.0\r\nx-forwarded-for: "
					+ config.getString("localip") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// Drops the status line and headers up to the first blank line and returns only the
			// body.
			return answer.substring(answer.indexOf("\r\n\r\n") + 4);
		}
	}

	protected static String http(String path, String... params) throws Exception {
		return httpFrom(null, path, params);
	}

	protected static JSONObject json(String path, String... params) throws Exception {
		return JSONObject.fromObject(http(path, params));
	}

	/** 客户端的data：AES/ECB/PKCS5Padding + Base64 */
	protected static String encrypt(JSONObject data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The deckey bytes must be 16, 24 or 32 long, or init throws.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(config.getString("deckey").getBytes(), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(data.toString().getBytes(StandardCharsets.UTF_8)));
	}

	protected static String sign(String... parts) {
		// The digest covers the parts joined without separators, followed by md5key.
		return MD5.md5Digest(String.join("", parts) + config.getString("md5key"));
	}

	/** 请求加密的data，各字段成对给出 */
	protected static JSONObject send(String path, String... fields) throws Exception {
		JSONObject data = new JSONObject();
		for (int i = 0; i < fields.length; i += 2) {
			data.put(fields[i], fields[i + 1]);
		}
		// All fields travel as one encrypted `data` parameter.
		return json(path, "data", encrypt(data));
	}

	protected static JSONObject load(String udid, String username, String password, String version, String channel)
			throws Exception {
		// The sign covers udid, username, password, version and channel followed by "0", in that
		// order.
		return send("/load", "id", udid, "username", username, "password", password, "version", version,
				"channel", channel, "sign", sign(udid, username, password, version, channel, "0"));
	}

	/** 设备登录，返回token */
	protected static String deviceLogin(String udid) throws Exception {
		// Uses the udid as username and password with version "1.0.0" and channel "0".
		return load(udid, udid, udid, "1.0.0", "0").getString("token");
	}

	protected static String unique(String prefix) {
		// A base-36 nanoTime suffix gives each call a fresh name, so tests sharing one ipd do not
		// reuse accounts.
		return prefix + Long.toString(System.nanoTime(), 36);
	}

	/** 替身线路注册到serverId */
	protected static GameServerLine line(int serverId, String address, int currOnline, int maxOnline)
			throws Exception {
		GameServerLine line = new GameServerLine(serverId, address, currOnline, maxOnline);
		line.connect(config.getString("localip"), config.getInt("port"));
		// Matching on maxOnline as well as address lets a re-registration at the same address be
		// told apart from the entry it replaces.
		waitFor(() -> ServiceManager.getManager().getServerListService().getServerInfo(serverId).getLineMap().values()
				.stream().anyMatch(l -> l.getAddress().equals(address) && l.getMaxOnline() == maxOnline));
		return line;
	}

	/** /getServers 中的该服务器 */
	protected static JSONObject server(int serverId) throws Exception {
		for (Object o : JSONArray.fromObject(http("/getServers"))) {
			if (((JSONObject) o).getInt("serverId") == serverId) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The wait gives up after 20 s, polling every 100 ms; an exception from the condition ends
		// the wait at once.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(100);
		}
	}
}
