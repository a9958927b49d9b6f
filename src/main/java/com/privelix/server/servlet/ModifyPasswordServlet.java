/*
 * Changes the password of a registered account. The "data" parameter is decrypted with deckey, and
 * validate checks its signature. The old password is then compared before the account service
 * stores the new one. The JSON reply has "result" 200 on a change, 500 for a wrong old password,
 * 400 for a missing or unregistered account, and no key when the signature fails.
 */
package com.privelix.server.servlet;

import com.privelix.server.bean.Account;
import com.privelix.server.service.ServiceManager;
import com.privelix.server.util.CryptionUtil;
import com.privelix.server.util.MD5;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class ModifyPasswordServlet extends HttpServlet
{
	private static final String CONTENT_TYPE = "text/html;charset=utf-8";
	private static final long serialVersionUID = 1911747458628093909L;
	private static Logger log = Logger.getLogger(ModifyPasswordServlet.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
			IOException
	{
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		String data = request.getParameter("data");
		if (!StringUtils.hasText(data))
		{
			// With no data, no body is written.
			return;
		}

		data = new String(
				CryptionUtil.Decrypt(data, ServiceManager.getManager().getConfiguration().getString("deckey")),
				"utf-8");

		Map<String, Object> result = new HashMap<String, Object>();

		if (StringUtils.hasText(data))
		{
			JSONObject json = JSONObject.fromObject(data);
			String username = json.getString("username");
			String password = json.getString("password");
			String newpassword = json.getString("newpassword");
			String sign = json.getString("sign");
			if (validate(username, password, newpassword, sign))
			{
				// The client's username is trimmed for the lookup, but the update passes the
				// stored account id and username.
				Account account = ServiceManager.getManager().getAccountService()
						.getAccountByName(username.trim());
				// Only accounts marked as registered may change their password; any other account
				// gets 400 just like a missing one.
				if (null != account && account.isRegister())
				{
					if (!account.getPassword().equals(password))
					{
						result.put("result", 500);
					}
					else
					{
						ServiceManager.getManager()
								.getAccountService()
								.update(account.getId(), account.getUsername(),
										newpassword);
						log.info("帐号:" + account.getId() + "修改了密码");
						result.put("result", 200);
					}
				}
				else
				{
					result.put("result", 400);
				}
			}
		}

		response.setContentType(CONTENT_TYPE);
		response.setCharacterEncoding("utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		ServletOutputStream out = response.getOutputStream();
		OutputStreamWriter os = new OutputStreamWriter(out, "utf-8");
		JSONObject json = JSONObject.fromObject(result);
		os.write(json.toString());
		os.flush();
		os.close();
	}

	private boolean validate(String username, String password, String newpassword, String sign)
	{
		String md5key = ServiceManager.getManager().getConfiguration().getString("md5key");
		// The signature is the MD5 hex of username, password, newpassword and md5key joined in
		// that order, compared ignoring case; the fields get no other checks.
		String test = username + password + newpassword + md5key;
		String check = MD5.md5Digest(test);
		return check.equalsIgnoreCase(sign);
	}

}
