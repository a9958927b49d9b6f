/*
 * Mutable state of one registered line: its id, address, server id and session, plus the online
 * counts that OnlineInfoHandler overwrites on each report.
 */
package com.privelix.server.service;

import com.privelix.session.Session;

/**
 * 服务器线路信息
 */
public class LineInfo {

	/**
	 * Line id; DispatchSession and the handlers look lines up by session id.
	 */
	private int id;
	private String address;
	private int serverId;
	/**
	 * Session of the line's connection, so code holding a LineInfo can reach that connection.
	 */
	private Session session;
	private int currOnline;
	private int maxOnline;
	private int dayMaxOnline;
	/**
	 * Copied unchanged from each OnlineInfo report.
	 */
	private int crossStuts;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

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

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public int getCurrOnline() {
		return currOnline;
	}

	public void setCurrOnline(int currOnline) {
		this.currOnline = currOnline;
	}

	public int getMaxOnline() {
		return maxOnline;
	}

	public void setMaxOnline(int maxOnline) {
		this.maxOnline = maxOnline;
	}

	public int getDayMaxOnline() {
		return dayMaxOnline;
	}

	public void setDayMaxOnline(int dayMaxOnline) {
		this.dayMaxOnline = dayMaxOnline;
	}

	public int getCrossStuts() {
		return crossStuts;
	}

	public void setCrossStuts(int crossStuts) {
		this.crossStuts = crossStuts;
	}
}
