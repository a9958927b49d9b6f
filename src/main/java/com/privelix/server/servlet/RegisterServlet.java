/*
 * Binds a username and password to an existing device account. After decryption and validate, the
 * username must be free. The account whose name equals the trimmed udid, as LoadServlet.login
 * creates, is then registered with the new credentials and email. "result" is 200 when bound, 300
 * when that account is already registered, 400 when the username is taken, and 500 when validation
 * fails. When no account has the udid as its name, no key is set and {} is returned.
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

public class RegisterServlet extends HttpServlet
{
	private static final String CONTENT_TYPE = "text/html;charset=utf-8";
	private static final long serialVersionUID = 1911747458628093909L;
	private static Logger log = Logger.getLogger(RegisterServlet.class);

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
			String udid = json.getString("id");
			String username = json.getString("username");
			String password = json.getString("password");
			String channel = json.getString("channel");
			String email = json.getString("email");
			String sign = json.getString("sign");
			if (validate(username, password, udid, channel, email, sign))
			{
				Account account = ServiceManager.getManager().getAccountService()
						.getAccountByName(username.trim());
				if (null == account)
				{
					// The udid lookup finds the account that login created with the device id as
					// its name.
					account = ServiceManager.getManager().getAccountService()
							.getAccountByName(udid.trim());
					if (account != null)
					{
						if (!account.isRegister())
						{
							ServiceManager.getManager()
									.getAccountService()
									.register(account.getId(), username, password, email);
							result.put("result", 200);
							log.info("绑定用户：" + username + "udid:" + account.getUsername()
									+ "account id:" + account.getId());
						}
						else
						{
							result.put("result", 300);
						}
					}
				}
				else
				{
					result.put("result", 400);
				}
			}
			else
			{
				result.put("result", 500);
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

	private boolean validate(String username, String password, String udid, String channel, String email,
			String sign)
	{
		if (!StringUtils.hasText(udid) || !StringUtils.hasText(username)
				|| !StringUtils.hasText(password) || !StringUtils.hasText(channel)
				|| !StringUtils.hasText(sign))
		{
			return false;
		}
		// Usernames have 3 to 18 characters: a letter or digit first, then letters, digits, "_",
		// "@" or "."; so "ab" fails and "a_b" passes.
		if (!username.matches("[a-zA-Z0-9][a-zA-Z0-9_@.]{2,17}"))
		{
			return false;
		}
		// Passwords are 6 to 18 non-whitespace characters.
		if (!password.matches("\\S{6,18}"))
		{
			return false;
		}
		if (username.equals("nullnullnullnullnullnullnullnullnullnull"))
		{
			System.out.println("udid:" + udid);
			return false;
		}
		// Device ids are 5 to 50 non-whitespace characters.
		if (!udid.matches("\\S{5,50}"))
		{
			return false;
		}
		// The email is optional; a non-blank one must match the pattern and be at most 100
		// characters long.
		if (StringUtils.hasText(email))
		{
			if (!email.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*") || email.length() > 100)
			{
				return false;
			}
		}
		int count = 0;

		// Registration is refused once getUDIDCount for the device reaches maxaccount; the
		// repeated-"null" udid gets a limit of 10000 instead.
		count = ServiceManager.getManager().getAccountService().getUDIDCount(udid);
		int maxaccount = ServiceManager.getManager().getConfiguration().getInt("maxaccount");
		if (udid.equals("nullnullnullnullnullnullnullnullnullnull"))
		{
			maxaccount = 10000;
		}
		if (count >= maxaccount)
		{
			System.out.println("udid:" + udid + " 创建帐号大于" + maxaccount + "个");
			return false;
		}
		String md5key = ServiceManager.getManager().getConfiguration().getString("md5key");
		// The signature is the MD5 hex of udid, username, password, channel and md5key joined in
		// that order, compared ignoring case; the email is not part of it.
		String test = udid + username + password + channel + md5key;
		String check = MD5.md5Digest(test);
		return check.equalsIgnoreCase(sign);
	}
}
