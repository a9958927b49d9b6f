package com.privelix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privelix.empire.protocol.Protocol;
import com.privelix.empire.protocol.data.server.SetTokenInfo;
import com.privelix.server.ipd.Main;
import com.privelix.server.service.ServiceManager;

import gameserver.GameServerLine;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.sf.json.JSONObject;

import org.junit.Test;

/**
 * 游戏服务器线路：注册、在线人数、进入服务器与token、断线
 */
public class GameServerLineTest extends IpdTestSupport {

	@Test
	public void linesRegisterAddUpAndReplaceBySameAddress() throws Exception {
		GameServerLine a = line(2, "10.0.0.1,7001", 30, 500);
		GameServerLine b = line(2, "10.0.0.2,7001", 20, 500);
		JSONObject server = server(2);
		assertEquals(50, server.getInt("currOnline"));
		assertEquals(50, server.getInt("dayMaxOnline"));
		// After two registrations, the line field should split into two comma-separated entries.
		assertEquals(2, server.getString("line").split(",").length);
		assertNotNull(ServiceManager.getManager().getServerListService().getSessionByServerId("2"));
		// 同一地址重新注册，替换旧线路
		GameServerLine c = line(2, "10.0.0.2,7001", 5, 600);
		// `line()` only returns once an entry with this address and maxOnline 600 exists, which is
		// why c uses 600 rather than b's 500. If c replaces b, the total is 30 + 5 = 35, not 30 +
		// 20 + 5 = 55.
		waitFor(() -> server(2).getInt("currOnline") == 35);
		assertEquals(2, server(2).getString("line").split(",").length);
		a.close();
		b.close();
		c.close();
		// Removal follows the disconnects asynchronously, so the test polls until the line list is
		// empty.
		waitFor(() -> server(2).getString("line").isEmpty());
	}

	@Test
	public void unknownServerIdIsRefused() throws Exception {
		GameServerLine before = line(1, "10.0.0.8,7001", 1, 10);
		// Built directly instead of through `line()`, because `line()` would wait out its 20 s
		// limit for a registration that never appears.
		GameServerLine unknown = new GameServerLine(999, "10.0.0.9,7001", 1, 10);
		unknown.connect(config.getString("localip"), config.getInt("port"));
		// A refused registration leaves nothing to poll for. The sleep gives ipd time to accept
		// this connection before `after` connects.
		Thread.sleep(500);
		GameServerLine after = line(1, "10.0.0.10,7001", 1, 10);
		// 会话ID依次分配，未知serverId的线路在两者之间，且没有登记
		int id = lineId("10.0.0.8,7001") + 1;
		// Session IDs follow connection order: if `before` got n, `unknown` gets n+1 and `after`
		// gets n+2. This holds only while no other connection arrives in between.
		assertEquals(id + 1, lineId("10.0.0.10,7001"));
		// The ID taken by the unknown serverId has no line info stored.
		assertNull(ServiceManager.getManager().getServerListService().getLineInfoById(id));
		before.close();
		unknown.close();
		after.close();
	}

	/**
	 * Finds the ID of server 1's line with this address; `get()` throws NoSuchElementException if
	 * no such line is registered.
	 */
	private static int lineId(String address) {
		return ServiceManager.getManager().getServerListService().getServerInfo(1).getLineMap().values().stream()
				.filter(l -> l.getAddress().equals(address)).findFirst().get().getId();
	}

	@Test
	public void enteringHandsTokenToEmptiestLineAndRecordsLoginTime() throws Exception {
		// Both lines have capacity 1000, but busy reports 300 online and idle reports 10, so entry
		// should pick idle.
		GameServerLine busy = line(1, "10.0.1.1,7001", 300, 1000);
		GameServerLine idle = line(1, "10.0.1.2,7001", 10, 1000);
		String udid = unique("enter-");
		String token = deviceLogin(udid);

		JSONObject enter = json("/ipd", "token", token, "version", "100", "serverid", "1");
		assertEquals("1", enter.getString("state"));
		assertEquals("10.0.1.2:7001", enter.getString("ip"));
		assertEquals(token, enter.getString("token"));
		waitFor(() -> idle.tokens.size() == 1);
		SetTokenInfo info = idle.tokens.get(0);
		assertEquals(udid, info.getAccountname());
		assertEquals(token, info.getToken());
		assertTrue(busy.tokens.isEmpty());

		// 替身回报已进入：登录时间记到该服务器
		waitFor(() -> serverOf(json("/serverList", "token", token, "version", "100", "channel", "0"), 1)
				.getLong("loginTime") > 0);
		busy.close();
		idle.close();
	}

	@Test
	public void stoppingTheLineRemovesIt() throws Exception {
		GameServerLine line = line(1, "10.0.2.1,7001", 1, 100);
		String token = deviceLogin(unique("stop-"));
		// After the only line on server 1 is closed, entering answers state "0". This differs from
		// the -1 that ServerListTest gets for an unknown token or server.
		line.close();
		waitFor(() -> server(1).getString("line").isEmpty());
		assertEquals("0", json("/ipd", "token", token, "version", "100", "serverid", "1").getString("state"));
	}

	/**
	 * Frame layout: a big-endian int length counting the id plus the body, the int message id,
	 * then the UTF-8 body. For example, a 10-byte body gives an 18-byte array that starts with 14.
	 */
	private static byte[] frame(int id, String json) {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(body.length + 8).putInt(body.length + 4).putInt(id).put(body).array();
	}

	@Test
	public void framesSplitOrJoinedOnTheWireAreRead() throws Exception {
		byte[] register = frame(Protocol.ServerRegister, "{\"address\":\"10.0.8.1,7001\",\"serverId\":2,\"date\":0}");
		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		// `rest` holds the register frame from byte 6 onward followed by a whole OnlineInfo frame.
		// The second write thus joins the tail of one frame to a complete second one.
		rest.write(register, 6, register.length - 6);
		rest.write(frame(Protocol.OnlineInfo, "{\"currOnline\":7,\"maxOnline\":70,\"dayMaxOnline\":9}"));
		try (Socket socket = new Socket(config.getString("localip"), config.getInt("port"))) {
			OutputStream out = socket.getOutputStream();
			// The first 6 bytes are the 4-byte length and half of the message id.
			out.write(register, 0, 6);
			out.flush();
			// The pause makes it likely that the two writes arrive as separate reads.
			Thread.sleep(200);
			out.write(rest.toByteArray());
			out.flush();
			// currOnline 7 appears only if both frames were reassembled and decoded, the register
			// first.
			waitFor(() -> server(2).getInt("currOnline") == 7);
		}
		// Closing the socket in try-with-resources should drop the line.
		waitFor(() -> server(2).getString("line").isEmpty());
	}

	@Test(timeout = 120000)
	public void busyLinePortFailsTheStart() throws Exception {
		// 另起一个ipd：线路端口已被本进程占用，HTTP端口空闲；启动应报失败，而非只开HTTP
		File classes = Files.createTempDirectory("ipd").toFile();
		// A free HTTP port is found by binding port 0 and releasing it at once.
		int http;
		try (ServerSocket free = new ServerSocket(0)) {
			http = free.getLocalPort();
		}
		// The copied config differs only in its `http=` line; matching on the leading newline
		// keeps other keys that end in "http" untouched. The line port stays the one the running
		// ipd already holds.
		String settings = Files.readString(Path.of(getClass().getClassLoader().getResource("config.properties").toURI()));
		Files.writeString(new File(classes, "config.properties").toPath(),
				settings.replace("\nhttp=" + config.getInt("http"), "\nhttp=" + http));
		// The temp directory comes first on the child's classpath, so its config.properties is
		// found before the test resource. redirectErrorStream merges stderr into the output that
		// is read below.
		Process ipd = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				classes + File.pathSeparator + System.getProperty("java.class.path"), Main.class.getName())
				.redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(ipd.getInputStream()));
			String line;
			// Output is skipped until the first line tagged "[Main]", which carries the launch
			// result.
			while (!(line = out.readLine()).contains("[Main]")) {
			}
			assertTrue(line, line.contains("launch failed"));
		} finally {
			// The child is killed whether or not the assertion passed.
			ipd.destroyForcibly();
		}
	}

	/**
	 * Returns the first server entry with this serverId, or null when there is none.
	 */
	static JSONObject serverOf(JSONObject serverList, int serverId) {
		for (Object o : serverList.getJSONArray("serverList")) {
			if (((JSONObject) o).getInt("serverId") == serverId) {
				return (JSONObject) o;
			}
		}
		return null;
	}
}
