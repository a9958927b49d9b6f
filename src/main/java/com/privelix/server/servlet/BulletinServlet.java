/*
 * Maintains the bulletin kept by the config service. A whitelisted caller whose URI contains
 * update.action or remove.action changes the entry named by index. Every other request, including
 * one from a non-whitelisted caller, gets the text returned by getBulletin. When a whitelisted,
 * non-forwarded request carries an index, its present parameters are posted to each ipd.host entry
 * with forward=true, so peers apply it without relaying it further.
 */
package com.privelix.server.servlet;

import com.privelix.server.service.ServiceManager;
import com.privelix.server.util.HttpClientUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.httpclient.NameValuePair;

/**
 * 公告设置
 * 
 */
public class BulletinServlet extends HttpServlet {

	private static final String CONTENT_TYPE = "text/html;charset=utf-8";

	private static final long serialVersionUID = 1911747458628093909L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		response.setContentType(CONTENT_TYPE);
		response.setCharacterEncoding("utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		try {
			request.setCharacterEncoding("UTF-8");
			ServletOutputStream out = response.getOutputStream();
			OutputStreamWriter os = new OutputStreamWriter(out, "utf-8");
			String forward = request.getParameter("forward");
			String index = request.getParameter("index");
			String title = request.getParameter("title");
			String content = request.getParameter("content");
			String channel = request.getParameter("channel");
			String version = request.getParameter("version");
			String startDate = request.getParameter("startDate");
			String endDate = request.getParameter("endDate");
			boolean whitelist = ServiceManager.getManager().getConfigService()
					.existHttpwhitelist(request);
			// Every branch assigns result, so the body is either "success" or the bulletin text.
			String result;
			// Without the whitelist, an update or remove URI falls through to the read branch, so
			// the caller gets the bulletin rather than an error.
			if (request.getRequestURI().contains("update.action") && whitelist) {
				ServiceManager
						.getManager()
						.getConfigService()
						.updateBulletin(index, title, content, channel, version,
								startDate, endDate);
				result = "success";
			} else if (request.getRequestURI().contains("remove.action")
					&& whitelist) {
				ServiceManager.getManager().getConfigService()
						.removeBulletin(index);
				result = "success";
			} else {
				// index and the other parameters are ignored on this read path.
				result = ServiceManager.getManager().getConfigService()
						.getBulletin();
			}
			// The relay does not depend on which branch ran; for example, a whitelisted read
			// carrying index=3 is also posted to every peer.
			if (whitelist && !"true".equals(forward) && index != null) {
				List<Object> urls = ServiceManager.getManager()
						.getConfiguration().getList("ipd.host");
				for (Object o : urls) {
					String url = o.toString();
					url = url + request.getRequestURI();
					List<NameValuePair> data = new ArrayList<NameValuePair>();
					// index is always added because the condition above ensures it is non-null.
					// The other fields are added only when present.
					NameValuePair indexPair = new NameValuePair();
					indexPair.setName("index");
					indexPair.setValue(index);
					data.add(indexPair);
					if (title != null) {
						NameValuePair titlePair = new NameValuePair();
						titlePair.setName("title");
						titlePair.setValue(title);
						data.add(titlePair);
					}
					// channel and version are skipped when empty as well as when null. title,
					// content and the dates are sent even when empty, so an empty title reaches
					// the peers but an empty channel does not.
					if (channel!=null&&channel.length()>0) {
						NameValuePair channelPair = new NameValuePair();
						channelPair.setName("channel");
						channelPair.setValue(channel);
						data.add(channelPair);
					}
					if (version!=null&&version.length()>0) {
						NameValuePair versionPair = new NameValuePair();
						versionPair.setName("version");
						versionPair.setValue(version);
						data.add(versionPair);
					}
					if (content != null) {
						NameValuePair contentPair = new NameValuePair();
						contentPair.setName("content");
						contentPair.setValue(content);
						data.add(contentPair);
					}
					if (startDate != null) {
						NameValuePair startDatePair = new NameValuePair();
						startDatePair.setName("startDate");
						startDatePair.setValue(startDate);
						data.add(startDatePair);
					}
					if (endDate != null) {
						NameValuePair endDatePair = new NameValuePair();
						endDatePair.setName("endDate");
						endDatePair.setValue(endDate);
						data.add(endDatePair);
					}
					NameValuePair forwardPair = new NameValuePair();
					forwardPair.setName("forward");
					forwardPair.setValue("true");
					data.add(forwardPair);
					// If a post throws, the later hosts are skipped, result is not written, and
					// the catch sets status 500.
					HttpClientUtil.PostData(url, data);
				}
			}
			os.write(result);
			os.flush();
			os.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Standalone entry point that loads config.properties through Commons Configuration and prints
	 * the first element of the deckey list. A load failure is printed, not rethrown.
	 */
	public static void main(String[] args) {
		try {
			PropertiesConfiguration config = new PropertiesConfiguration(
					"config.properties");
			System.out.println(config.getList("deckey").get(0));
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}
}
