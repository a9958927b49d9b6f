/*
 * Plain getter and setter carrier for a player's token plus account details: account id, device
 * id, server id, account name, password, channel and email. Each field is independent and stays 0
 * or null until set.
 */
package com.privelix.empire.protocol.data.server;

/**
 * 下发到线路的玩家token
 */
public class SetTokenInfo {

	private int accountId;
	private String token;
	private String udid;
	private int serverId;
	private String accountname;
	private String password;
	/**
	 * Channel is an int here as in Account, while ServerInfoBean keeps channels as a
	 * comma-separated string.
	 */
	private int channel;
	private String email;

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUdid() {
		return udid;
	}

	public void setUdid(String udid) {
		this.udid = udid;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public String getAccountname() {
		return accountname;
	}

	public void setAccountname(String accountname) {
		this.accountname = accountname;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
