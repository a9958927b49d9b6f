/*
 * Moves the account data of oldId to the account name of newId for whitelisted callers and answers
 * a JSON result as a string. It gives "200" on success, "400" when the account service reports
 * failure, and "403" outside the whitelist. It gives "600" for any exception, including a missing
 * or non-numeric id. The ids are parsed only inside the whitelist branch, so a caller outside it
 * gets "403" even with bad ids. GET behaves like POST.
 */
package com.privelix.server.servlet;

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
 * 账号转移：oldId的数据转到newId的账号名下
 */
public class TransferAccountServlet extends HttpServlet {

	private static final long serialVersionUID = -4306315004822352707L;
	private static final String CONTENT_TYPE = "text/html;charset=utf-8";

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		JSONObject json = new JSONObject();
		// The result is kept as a string here, unlike the numeric result in GetAccountIdServlet.
		String result = "200";
		try {
			String oldId = request.getParameter("oldId");
			String newId = request.getParameter("newId");
			System.out.println("TransferAccountServlet , oldId : " + oldId + ",newId : " + newId);
			if (ServiceManager.getManager().getConfigService().existHttpwhitelist(request)) {
				if (!ServiceManager.getManager().getAccountService()
						.TransferAccount(Integer.parseInt(oldId), Integer.parseInt(newId))) {
					result = "400";
				}
			} else {
				result = "403";
			}
		} catch (Exception ex) {
			result = "600";
			ex.printStackTrace();
		}
		json.put("result", result);
		response.setContentType(CONTENT_TYPE);
		response.setCharacterEncoding("utf-8");
		ServletOutputStream out = response.getOutputStream();
		OutputStreamWriter os = new OutputStreamWriter(out, "utf-8");
		os.write(json.toString());
		os.flush();
		os.close();
	}

}
