/*
 * Registration message from a line; ServerRegisterHandler passes its address, server id and int
 * date to the server list together with the sending session.
 */
package com.privelix.empire.protocol.data.server;

/**
 * 线路注册：地址(host,port)、服务器ID、开服日期
 */
public class ServerRegister {

	private String address;
	private int serverId;
	private int date;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getDate() {
		return date;
	}

	public void setDate(int date) {
		this.date = date;
	}
}
