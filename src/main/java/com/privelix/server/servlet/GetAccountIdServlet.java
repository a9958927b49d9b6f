/*
 * Looks up an account id by user name for callers on the HTTP whitelist and writes a JSON object
 * with a numeric result, plus the id on success. The whitelist is checked before the name, so a
 * caller outside it always gets 403, even for unknown names. GET is served the same way as POST.
 * The body is written as UTF-8 JSON, although the declared content type is text/html.
 */
package com.privelix.server.servlet;

import com.privelix.server.bean.Account;
import com.privelix.server.service.ServiceManager;

import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

/**
 * 按账号名查账号ID(HTTP白名单)：200，400无此账号，403不在白名单
 */
public class GetAccountIdServlet extends HttpServlet {

	private static final long serialVersionUID = 1911747458628093909L;
	private static final String CONTENT_TYPE = "text/html;charset=utf-8";

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		JSONObject json = new JSONObject();
		String username = request.getParameter("username");
		if (!ServiceManager.getManager().getConfigService().existHttpwhitelist(request)) {
			json.put("result", 403);
		} else {
			// A missing username parameter is treated the same way as an unknown account and gives
			// 400.
			Account account = username == null ? null
					: ServiceManager.getManager().getAccountService().getAccountByName(username.trim());
			if (account == null) {
				json.put("result", 400);
			} else {
				json.put("result", 200);
				put(json, account);
			}
		}
		response.setContentType(CONTENT_TYPE);
		response.setCharacterEncoding("utf-8");
		ServletOutputStream out = response.getOutputStream();
		OutputStreamWriter os = new OutputStreamWriter(out, "utf-8");
		os.write(json.toString());
		os.flush();
		os.close();
	}

	/** 返回的账号信息 */
	protected void put(JSONObject json, Account account) {
		// Subclasses can override this method to add more account fields to a successful answer.
		json.put("id", account.getId());
	}
}
