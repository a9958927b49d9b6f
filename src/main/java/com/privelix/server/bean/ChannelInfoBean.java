/*
 * One channel entry: id, version string, review and update strings and a state flag.
 */
package com.privelix.server.bean;

import java.util.Set;

/**
 * 渠道配置(serverinfo.xml)
 */
public class ChannelInfoBean {

	private int id;
	private String version;
	private String review;
	private String update;
	private boolean state;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getReview() {
		return review;
	}

	public void setReview(String review) {
		this.review = review;
	}

	public String getUpdate() {
		return update;
	}

	public void setUpdate(String update) {
		this.update = update;
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	/**
	 * Splits the comma-separated version string with ServerInfoBean.toSet, e.g. "1.0, 1.1" gives
	 * {1.0, 1.1} and null gives an empty set.
	 */
	public Set<String> getVersionSet() {
		return ServerInfoBean.toSet(version);
	}
}
