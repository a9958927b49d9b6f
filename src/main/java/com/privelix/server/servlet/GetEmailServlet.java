/*
 * Reuses its parent servlet's request handling and only adds the account's email to the JSON reply
 * through put.
 */
package com.privelix.server.servlet;

import com.privelix.server.bean.Account;

import net.sf.json.JSONObject;

/**
 * 按账号名查邮箱(HTTP白名单)：200，400无此账号，403不在白名单
 */
public class GetEmailServlet extends GetAccountIdServlet {

	private static final long serialVersionUID = 1911747458628093909L;

	@Override
	protected void put(JSONObject json, Account account) {
		json.put("email", account.getEmail());
	}
}
