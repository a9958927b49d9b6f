/*
 * Lists and edits the per-channel records kept by the config service, picking the action from a
 * substring of the request URI. The list action returns every record as JSON. The update, add and
 * remove actions change the record named by the channel parameter. Only whitelisted callers are
 * served; others get "fail" and have their address logged. When a channel is given and the request
 * lacks forward=true, every supplied parameter is replayed by POST to each ipd.host entry marked
 * forward=true, so receivers do not relay it again.
 */
package com.privelix.server.servlet;

import com.privelix.server.bean.ChannelInfoBean;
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

import net.sf.json.JSONArray;

import org.apache.commons.httpclient.NameValuePair;

public class ChannelInfoServlet extends HttpServlet {

	private static final String CONTENT_TYPE = "text/html;charset=utf-8";

	private static final long serialVersionUID = 1911747458628093909L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		response.setContentType(CONTENT_TYPE);
		response.setCharacterEncoding("utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		try {
			request.setCharacterEncoding("UTF-8");
			String uri = request.getRequestURI();
			ServletOutputStream out = response.getOutputStream();
			OutputStreamWriter os = new OutputStreamWriter(out, "utf-8");
			// The body stays "fail" for a rejected caller, for a change action without a channel,
			// or for a URI that matches no action.
			String content = "fail";
			// The channel parameter is the record key, and every change action below requires it.
			String id = request.getParameter("channel");
			String value = request.getParameter("value");
			String version = request.getParameter("version");
			String review = request.getParameter("review");
			String update = request.getParameter("update");
			String status = request.getParameter("status");
			// 转发来的请求都带此标志
			String forward = request.getParameter("forward");
			if (ServiceManager.getManager().getConfigService().existHttpwhitelist(request)) {
				// list.action is tested first and needs no channel.
				if (uri.indexOf("list.action") != -1) {
					// 获取渠道信息
					List<ChannelInfoBean> channelList = ServiceManager.getManager().getConfigService().getChannelInfos();
					// Each ChannelInfoBean becomes a JSON object through json-lib's bean mapping,
					// so the output fields follow the bean's getters.
					JSONArray jsonArray = JSONArray.fromObject(channelList);
					content = jsonArray.toString();
				} else if (id != null) {
					// The tests run in this order on substrings, and the first match wins.
					if (uri.indexOf("updateVersion.action") != -1) {
						// The three field updates share updateChannelInfo, naming the field and
						// passing value as its new content. Status uses its own method.
						ServiceManager.getManager().getConfigService().updateChannelInfo(id, "version", value);
						content = "success";
					} else if (uri.indexOf("updateReview.action") != -1) {
						ServiceManager.getManager().getConfigService().updateChannelInfo(id, "review", value);
						content = "success";
					} else if (uri.indexOf("updateUpdate.action") != -1) {
						ServiceManager.getManager().getConfigService().updateChannelInfo(id, "update", value);
						content = "success";
					} else if (uri.indexOf("updateStatus.action") != -1) {
						ServiceManager.getManager().getConfigService().updateChannelStatus(id, value);
						content = "success";
					} else if (uri.indexOf("add.action") != -1) {
						// add takes version, review, update and status instead of value. Any of
						// these is null if it was not sent.
						ServiceManager.getManager().getConfigService().addChannelInfo(id, version,
								review, update, status);
						content = "success";
					} else if (uri.indexOf("remove.action") != -1) {
						ServiceManager.getManager().getConfigService().removeChannel(id);
						content = "success";
					}
				}
				// The relay depends only on forward and channel, so it also fires for a list
				// request carrying a channel or for a URI that matches no action.
				if (!"true".equals(forward) && id != null) {
					List<Object> urls = ServiceManager.getManager().getConfiguration().getList("ipd.host");
					for (Object o : urls) {
						String url = o.toString();
						if (url != null) {
							url = url + request.getRequestURI();
							List<NameValuePair> data = new ArrayList<NameValuePair>();
							// Absent parameters are left out, so a peer sees the same fields; for
							// example, an updateStatus call sends only channel, value and forward.
							if (id != null) {
								NameValuePair channelPair = new NameValuePair();
								channelPair.setName("channel");
								channelPair.setValue(id);
								data.add(channelPair);
							}
							if (value != null) {
								NameValuePair valuePair = new NameValuePair();
								valuePair.setName("value");
								valuePair.setValue(value);
								data.add(valuePair);
							}
							if (version != null) {
								NameValuePair versionPair = new NameValuePair();
								versionPair.setName("version");
								versionPair.setValue(version);
								data.add(versionPair);
							}
							if (review != null) {
								NameValuePair reviewPair = new NameValuePair();
								reviewPair.setName("review");
								reviewPair.setValue(review);
								data.add(reviewPair);
							}
							if (update != null) {
								NameValuePair updatePair = new NameValuePair();
								updatePair.setName("update");
								updatePair.setValue(update);
								data.add(updatePair);
							}
							if (status != null) {
								NameValuePair statusPair = new NameValuePair();
								statusPair.setName("status");
								statusPair.setValue(status);
								data.add(statusPair);
							}
							NameValuePair forwardPair = new NameValuePair();
							forwardPair.setName("forward");
							forwardPair.setValue("true");
							data.add(forwardPair);
							// Hosts are posted in configuration order. If one post throws, the
							// later hosts and the body write are skipped, and the catch sets
							// status 500.
							HttpClientUtil.PostData(url, data);
						}
					}
				}
			} else {
				// A rejected caller still gets status 200 with the body "fail".
				System.out.println("ip:" + ServiceManager.getManager().getConfigService().getIpAddr(request));
			}

			os.write(content);
			os.flush();
			os.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

}
