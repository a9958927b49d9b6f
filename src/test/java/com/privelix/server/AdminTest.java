package com.privelix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privelix.server.service.ConfigService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

/**
 * 后台：服务器、渠道、审核版本、HTTP白名单、公告、渠道可见服务器，以及向ipd.host的转发
 */
public class AdminTest extends IpdTestSupport {

	/**
	 * Server ids that a client with this token, version and channel 0 sees in /serverList.
	 */
	private static List<Integer> visible(String token, String version) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object o : json("/serverList", "token", token, "version", version, "channel", "0")
				.getJSONArray("serverList")) {
			ids.add(((JSONObject) o).getInt("serverId"));
		}
		return ids;
	}

	private static void serverInfo(String action, String... params) throws Exception {
		assertEquals("success", http("/serverInfo/" + action + ".action", params));
	}

	@Test
	public void serverActionsShowAndAreSaved() throws Exception {
		String token = deviceLogin(unique("admin-"));
		try {
			// A tipsday of "1" must give a future tipstime; blank version and channel leave the
			// server visible to version 100 on channel 0.
			serverInfo("add", "serverId", "61", "name", "六一区", "tips", "t", "status", "0", "bulletin", "b", "rate",
					"0", "tipsday", "1", "statusday", "", "groupname", "g", "groupid", "6", "version", "", "channel", "");
			assertEquals("六一区", server(61).getString("name"));
			assertTrue(server(61).getLong("tipstime") > System.currentTimeMillis());
			assertTrue(visible(token, "100").contains(61));

			serverInfo("updateName", "serverId", "61", "value", "新区");
			serverInfo("updateTips", "serverId", "61", "value", "提示", "day", "2");
			serverInfo("updateStatus", "serverId", "61", "value", "4", "day", "1");
			serverInfo("updateBulletin", "serverId", "61", "value", "公告");
			serverInfo("updateRate", "serverId", "61", "value", "7");
			serverInfo("addGroup", "serverId", "61", "groupname", "g2", "groupid", "9");
			serverInfo("renameGroup", "groupname", "g3", "groupid", "9");
			JSONObject server = server(61);
			assertEquals("新区", server.getString("name"));
			assertEquals("提示", server.getString("tips"));
			assertEquals(4, server.getInt("status"));
			assertTrue(server.getLong("statustime") > System.currentTimeMillis());
			assertEquals("公告", server.getString("bulletin"));
			assertEquals(7, server.getInt("random"));
			assertEquals("9", server.getString("groupid"));
			assertEquals("g3", server.getString("groupname"));

			serverInfo("updateVersion", "serverId", "61", "value", "110");
			// Once the server has version 110, only version 110 clients see it; setting channel 5
			// then hides it from this channel-0 client.
			assertFalse(visible(token, "100").contains(61));
			assertTrue(visible(token, "110").contains(61));
			serverInfo("updateChannel", "serverId", "61", "value", "5");
			assertFalse(visible(token, "110").contains(61));

			// 不在白名单
			assertEquals("fail", httpFrom("127.0.0.9", "/serverInfo/updateName.action", "serverId", "61", "value", "x"));
			// 重启后仍在
			assertEquals("新区", new ConfigService().getServerInfo(61).getName());
			serverInfo("remove", "serverId", "61");
			assertNull(server(61));
		} finally {
			// Runs again on failure so server 61 does not stay in the saved file.
			http("/serverInfo/remove.action", "serverId", "61");
		}
	}

	@Test
	public void changesAreForwardedToPeers() throws Exception {
		List<String> received = new ArrayList<String>();
		// A local HTTP server on a free port stands in for the configured ipd.host and records
		// each request's path and body; sendResponseHeaders with -1 answers without a body.
		HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peer.createContext("/", exchange -> {
			received.add(exchange.getRequestURI().getPath() + "?"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		peer.start();
		config.setProperty("ipd.host", "http://127.0.0.1:" + peer.getAddress().getPort());
		try {
			http("/testUser/add.action", "value", "peer-user");
			http("/testUser/remove.action", "value", "peer-user");
			http("/testUser/remove.action", "value", "peer-user", "forward", "true");
			// 白名单外的请求不转发；改组名只带groupid也转发
			httpFrom("127.0.0.9", "/bulletin/update.action", "index", "9", "title", "x");
			http("/serverInfo/renameGroup.action", "groupname", "g", "groupid", "987");
			// Of the five calls only three reach the peer: the first is the add and the third is
			// the group rename, and a forwarded request carries forward=true.
			assertEquals(3, received.size());
			assertTrue(received.get(0).startsWith("/testUser/add.action?"));
			assertTrue(received.get(0).contains("value=peer-user"));
			assertTrue(received.get(0).contains("forward=true"));
			assertTrue(received.get(2).startsWith("/serverInfo/renameGroup.action?"));
			assertTrue(received.get(2).contains("groupid=987"));
		} finally {
			config.clearProperty("ipd.host");
			peer.stop(0);
		}
	}

	@Test
	public void channelActionsReachLogin() throws Exception {
		String udid = unique("chan-");
		http("/channelInfo/add.action", "channel", "78", "version", "100", "review", "r", "update", "u", "status", "1");
		try {
			assertTrue(http("/channelInfo/list.action").contains("\"id\":78"));
			// With channel version 100, version 1.0.0 logs in. Once the version is 200, the same
			// login gets state 0 and the channel's update and review URLs. Closing the channel
			// gives 403 whatever the version.
			assertEquals(1, load(udid, udid, udid, "1.0.0", "78").getInt("state"));
			http("/channelInfo/updateVersion.action", "channel", "78", "value", "200");
			http("/channelInfo/updateUpdate.action", "channel", "78", "value", "http://update");
			http("/channelInfo/updateReview.action", "channel", "78", "value", "http://review");
			JSONObject refused = load(udid, udid, udid, "1.0.0", "78");
			assertEquals(0, refused.getInt("state"));
			assertEquals("http://update", refused.getString("updateurl"));
			assertEquals("http://review", refused.getString("appraisal"));
			http("/channelInfo/updateStatus.action", "channel", "78", "value", "0");
			assertEquals(403, load(udid, udid, udid, "2.0.0", "78").getInt("state"));
		} finally {
			http("/channelInfo/remove.action", "channel", "78");
		}
		assertFalse(http("/channelInfo/list.action").contains("\"id\":78"));
		// 没有配置的渠道用默认渠道0
		assertEquals(1, load(udid, udid, udid, "1.0.0", "78").getInt("state"));
	}

	@Test
	public void auditVersionSeesOnlyAuditServers() throws Exception {
		String token = deviceLogin(unique("audit-"));
		// Server 2 gets status 2, which makes it the only server an audit-version client sees
		// while ordinary versions do not see it; after cleanup, version 990 sees server 1 again.
		serverInfo("updateStatus", "serverId", "2", "value", "2");
		http("/auditVersion/add.action", "value", "990");
		try {
			assertTrue(http("/auditVersion/list.action").contains("990"));
			assertEquals(List.of(2), visible(token, "990"));
			assertFalse(visible(token, "100").contains(2));
		} finally {
			http("/auditVersion/remove.action", "value", "990");
			serverInfo("updateStatus", "serverId", "2", "value", "0");
		}
		assertTrue(visible(token, "990").contains(1));
	}

	@Test
	public void httpWhitelistGuardsAdminCalls() throws Exception {
		assertEquals("fail", httpFrom("127.0.0.8", "/whitelist/list.action"));
		http("/whitelist/add.action", "value", "127.0.0.8");
		assertTrue(httpFrom("127.0.0.8", "/whitelist/list.action").contains("127.0.0.8"));
		http("/whitelist/remove.action", "value", "127.0.0.8");
		assertEquals("fail", httpFrom("127.0.0.8", "/whitelist/list.action"));
	}

	@Test
	public void bulletinsInForceReachLogin() throws Exception {
		String udid = unique("bull-");
		// Index 99 is out of range, so a new bulletin is appended; its real index is then found by
		// title in the /bulletin list.
		http("/bulletin/update.action", "index", "99", "title", "维护", "content", "<b>今晚维护</b>");
		int index = -1;
		for (Object o : JSONArray.fromObject(http("/bulletin"))) {
			if ("维护".equals(((JSONObject) o).getString("title"))) {
				index = ((JSONObject) o).getInt("index");
			}
		}
		try {
			String content = null;
			for (Object o : load(udid, udid, udid, "1.0.0", "0").getJSONArray("bullitenList")) {
				if ("维护".equals(((JSONObject) o).getString("title"))) {
					content = ((JSONObject) o).getString("content");
				}
			}
			assertEquals("<b>今晚维护</b>", content);
			// A past endDate and then a channel of 5 each hide the bulletin from channel-0 logins,
			// while the admin list still shows it.
			http("/bulletin/update.action", "index", index + "", "title", "维护", "content", "c", "endDate",
					"2000-01-01 00:00:00");
			assertFalse(load(udid, udid, udid, "1.0.0", "0").getString("bullitenList").contains("维护"));
			http("/bulletin/update.action", "index", index + "", "title", "维护", "content", "c", "channel", "5");
			assertFalse(load(udid, udid, udid, "1.0.0", "0").getString("bullitenList").contains("维护"));
			assertTrue(http("/bulletin").contains("维护"));
		} finally {
			http("/bulletin/remove.action", "index", index + "");
		}
		assertFalse(http("/bulletin").contains("维护"));
	}

	@Test
	public void channelServersFileIsTakenUpWhileRunning() throws Exception {
		String token = deviceLogin(unique("cs-"));
		File file = new File(getClass().getClassLoader().getResource("channelservertinfo.properties").toURI());
		String original = Files.readString(file.toPath());
		try {
			// Adding C_0=2 limits channel 0 to server 2; waitFor is used because the file is taken
			// up while running, not at once. The original text is written back in finally, and
			// server 1 must then appear again.
			Files.writeString(file.toPath(), original + "\nC_0=2\n");
			waitFor(() -> visible(token, "100").equals(List.of(2)));
		} finally {
			Files.writeString(file.toPath(), original);
		}
		waitFor(() -> visible(token, "100").contains(1));
	}
}
