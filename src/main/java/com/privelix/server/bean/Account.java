/*
 * Account data held as bean properties whose getter and setter names let name-based mapping fill
 * them. isRegister tells device-only accounts apart from ones with a chosen name.
 */
package com.privelix.server.bean;

import java.util.Date;

/**
 * 账号
 */
public class Account {

	private int id;
	private String udid;
	private String username;
	private String password;
	private int status;
	private Date createtime;
	private int channel;
	private String loginTimes;
	private String email;
	/**
	 * persisted is an ordinary property too; if the table has no matching column, BeanService's
	 * insert and update leave it out.
	 */
	private boolean persisted;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUdid() {
		return udid;
	}

	public void setUdid(String udid) {
		this.udid = udid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public String getLoginTimes() {
		return loginTimes;
	}

	public void setLoginTimes(String loginTimes) {
		this.loginTimes = loginTimes;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isPersisted() {
		return persisted;
	}

	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}

	/** 是否已绑定自己的账号名（设备账号的账号名即udid） */
	public boolean isRegister() {
		// Example: udid abc with username abc gives false, username bob gives true, and a null
		// username gives false.
		return username != null && !username.equals(udid);
	}
}
