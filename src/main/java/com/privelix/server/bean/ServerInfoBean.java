/*
 * One server entry with display, status, tip and group fields. version and channel are
 * comma-separated strings that getVersionSet and getChannelSet turn into sets through the static
 * toSet helper, which ChannelInfoBean also uses.
 */
package com.privelix.server.bean;

import java.util.HashSet;
import java.util.Set;

/**
 * 服务器配置(serverinfo.xml)
 */
public class ServerInfoBean {

	private int id;
	private String name;
	private int status;
	private long statustime;
	private String tips;
	private long tipstime;
	private String bulletin;
	private int random;
	private String groupid;
	private String groupname;
	private String version;
	private String channel;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getStatustime() {
		return statustime;
	}

	public void setStatustime(long statustime) {
		this.statustime = statustime;
	}

	public String getTips() {
		return tips;
	}

	public void setTips(String tips) {
		this.tips = tips;
	}

	public long getTipstime() {
		return tipstime;
	}

	public void setTipstime(long tipstime) {
		this.tipstime = tipstime;
	}

	public String getBulletin() {
		return bulletin;
	}

	public void setBulletin(String bulletin) {
		this.bulletin = bulletin;
	}

	public int getRandom() {
		return random;
	}

	public void setRandom(int random) {
		this.random = random;
	}

	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public Set<String> getVersionSet() {
		return toSet(version);
	}

	public Set<String> getChannelSet() {
		return toSet(channel);
	}

	/** 逗号分隔的值，未设置时为空（不限） */
	public static Set<String> toSet(String value) {
		// A fresh set is built on each call, so callers may change it without touching the bean.
		Set<String> set = new HashSet<String>();
		// An empty string also yields an empty set: split gives one blank piece, which is skipped.
		if (value != null) {
			// Example: " a, ,b ,a" gives {a, b}. Blank pieces are skipped, the rest are trimmed,
			// and duplicates collapse in the set.
			for (String s : value.split(",")) {
				if (s.trim().length() > 0) {
					set.add(s.trim());
				}
			}
		}
		return set;
	}
}
