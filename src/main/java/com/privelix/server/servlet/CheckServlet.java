/*
 * HTTP check of whether an account name is free. The data parameter is decrypted with the
 * configured deckey, parsed as JSON, and its username looked up; the reply is a JSON object whose
 * result is 200 or 400. GET is handled the same as POST.
 */
package com.privelix.server.servlet;

import com.privelix.server.service.ServiceManager;
import com.privelix.server.util.CryptionUtil;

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

import org.springframework.util.StringUtils;

/**
 * 检查账号名是否可用：200可用，400已被占用
 */
public class CheckServlet extends HttpServlet {
	private static final String CONTENT_TYPE = "text/html;charset=utf-8";
	private static final long serialVersionUID = 1911747458628093909L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {

		String data = request.getParameter("data");
		// With no data parameter, the response is left untouched and nothing is written.
		if (StringUtils.hasText(data)) {
			data = new String(CryptionUtil.Decrypt(data, ServiceManager.getManager().getConfiguration()
					.getString("deckey")), "utf-8");
			Map<String, Object> result = new HashMap<String, Object>();
			// If decryption fails, Decrypt returns an empty array, data becomes empty, and the
			// reply is {} with no result key.
			if (StringUtils.hasText(data)) {
				JSONObject json = JSONObject.fromObject(data);
				String username = json.getString("username");
				// The name is trimmed before lookup, so " bob " is checked as bob.
				if (null == ServiceManager.getManager().getAccountService().getAccountByName(username.trim())) {
					result.put("result", 200);
				} else {
					result.put("result", 400);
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
	}
}
