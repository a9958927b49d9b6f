/*
 * Message carrying the account id, server id and token a player used to enter a line;
 * EnterServerHandler reads all three.
 */
package com.privelix.empire.protocol.data.server;

/**
 * 玩家已凭token进入线路
 */
public class EnterServer {

	private int accountId;
	private int serverId;
	private String token;

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
