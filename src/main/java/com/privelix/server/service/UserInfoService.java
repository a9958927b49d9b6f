/*
 * Builds the JSON reply that sends a client to a server and hands the login token to the chosen
 * line. infoToJson starts from state "1" and switches to "0" when the server has no lines, when
 * its status is 1 and the caller isn't a test user, or when no line can be picked. Only an open
 * server gets an ip and token; sendToken then writes the token to the least-loaded line's session
 * and records it with LineService.
 */
package com.privelix.server.service;

import com.privelix.empire.protocol.data.server.SetTokenInfo;
import com.privelix.server.bean.Account;
import com.privelix.server.bean.ServerInfoBean;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 *
 * @Class Name UserInfoService
 */
public class UserInfoService {

	Logger log = Logger.getLogger(UserInfoService.class);

	/**
	 * 生成客户端要的字符串
	 *
	 * @param defaultServer
	 * @param versionString
	 * @param token
	 * @param account
	 * @param ipAddr
	 * @return
	 */
	public String infoToJson(ServerInfo defaultServer, String versionString,
			String token, Account account, String ipAddr) {
		ConfigService configService = ServiceManager.getManager()
				.getConfigService();
		Map<String, String> server = new HashMap<String, String>();
		server.put("state", "1");
		ServerInfoBean config = defaultServer.getConfig();
		server.put("name", config.getName());
		// 判断服务器是否维护
		if (defaultServer.getLineMap().isEmpty()) {
			server.put("state", "0");
		} else {
			// Tries udid, account id as a string, username and client address in turn, stopping at
			// the first one ConfigService lists as a test user.
			boolean isTestUser = configService.isTestUser(account.getUdid());
			isTestUser = isTestUser ? true : configService.isTestUser(account
					.getId() + "");
			isTestUser = isTestUser ? true : configService.isTestUser(account
					.getUsername());// 用户名
			isTestUser = isTestUser ? true : configService.isTestUser(ipAddr);
			if (defaultServer.getConfig().getStatus() == 1 && !isTestUser) {
				server.put("state", "0");
			}
		}
		if ("1".equals(server.get("state"))) {
			LineInfo lineInfo = getBestLine(defaultServer);
			if (lineInfo != null) {
				String ip = lineInfo.getAddress();
				// Commas in the stored address become colons, so host,port is sent as host:port.
				ip = ip.replace(",", ":");
				server.put("ip", ip);
				server.put("token", token);
				sendToken(token, account, lineInfo, defaultServer.getConfig()
						.getId());
			} else {
				server.put("state", "0");
			}
		}

		JSONObject json = JSONObject.fromObject(server);
		return json.toString();
	}

	/**
	 * 取得人数最少的服务器线路
	 *
	 * @return
	 */
	private LineInfo getBestLine(ServerInfo serverInfo) {
		if (serverInfo == null) {
			return null;
		}
		LineInfo lineInfo = null;
		Map<Integer, LineInfo> lineMap = serverInfo.getLineMap();
		for (LineInfo info : lineMap.values()) {
			// The strict comparison keeps the earliest line on a tie: with online counts 5, 2, 2
			// the second line wins, and an empty map yields null.
			if (lineInfo == null || lineInfo.getCurrOnline() > info.getCurrOnline()) {
				lineInfo = info;
			}
		}
		return lineInfo;
	}

	/**
	 * 发送token数据
	 *
	 * @param token
	 * @param account
	 * @param lineInfo
	 * @param serverId
	 */
	public void sendToken(String token, Account account, LineInfo lineInfo,
			int serverId) {

		// Any exception, including one from the session write, is printed and swallowed, so
		// infoToJson still returns the token in its reply; if the write fails, LineService never
		// records the token.
		try {
			SetTokenInfo info = new SetTokenInfo();
			info.setAccountId(account.getId());
			info.setToken(token);
			info.setUdid(account.getUdid());
			info.setServerId(serverId);
			info.setAccountname(account.getUsername());
			info.setPassword(account.getPassword());
			info.setChannel(account.getChannel());
			info.setEmail(account.getEmail());
			lineInfo.getSession().write(info);
			ServiceManager.getManager().getLineService().addToken(lineInfo.getId(), token, serverId);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
