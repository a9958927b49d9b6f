/*
 * Handles server-info admin calls: a substring of the request URI picks one ConfigService change
 * for the given serverId or groupid, and the same call is then replayed to every peer host listed
 * under ipd.host. Requests act only when ConfigService.existHttpwhitelist accepts them and they
 * carry a serverId or a groupid. Replayed copies carry forward=true, so the receiving peer applies
 * the change but does not pass it on again. The body is the plain text success or fail.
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

import org.apache.commons.httpclient.NameValuePair;

/**
 * 服务器信息请求处理Servlet
 * 
 */
public class ServerInfoServlet extends HttpServlet {
	private static final String CONTENT_TYPE = "text/html;charset=utf-8";
	private static final long serialVersionUID = 1911747458628093909L;


	/**
	 * GET and POST share one handler, so an action may arrive either way.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		response.setContentType(CONTENT_TYPE);
		response.setCharacterEncoding("utf-8");
		// Status is fixed at 200 before any work, so rejections, unmatched actions and caught
		// exceptions also answer 200; callers must read the body to tell them apart.
		response.setStatus(HttpServletResponse.SC_OK);

		try {
			request.setCharacterEncoding("UTF-8");
			String uri=request.getRequestURI();
			ServletOutputStream out = response.getOutputStream();
			OutputStreamWriter os = new OutputStreamWriter(out, "utf-8");

			// Stays fail when the whitelist check rejects the request or when the URI matches none
			// of the actions below.
			String content = "fail";
			String id = request.getParameter("serverId");
			String value = request.getParameter("value");
			
			String day = request.getParameter("day");
			String name = request.getParameter("name");
			String tips = request.getParameter("tips");
			String status = request.getParameter("status");
			String tipsday = request.getParameter("tipsday");
			String statusday = request.getParameter("statusday");
			String rate = request.getParameter("rate");
			String bulletin = request.getParameter("bulletin");
			String groupname = request.getParameter("groupname");
			String groupid = request.getParameter("groupid");
			String version = request.getParameter("version");
			String channel = request.getParameter("channel");
			
			String forward=request.getParameter("forward");
			

			// Either id is enough to pass; renameGroup uses only groupname and groupid, so a
			// request with a groupid and no serverId gets through here.
			if (ServiceManager.getManager().getConfigService().existHttpwhitelist(request) && 
					(id!=null||groupid!=null)) {
				// Actions are matched by substring of the whole URI, tested in this order, and the
				// first hit wins; a new action name that contains an earlier name would be caught
				// by the earlier branch.
				if(uri.indexOf("updateName.action")!=-1){
					ServiceManager.getManager().getConfigService().updateServerInfo(id, "name", value);
					content="success";
				}else if(uri.indexOf("updateTips.action")!=-1){
					// Tips and status updates also pass the day parameter; the other field updates
					// pass only value.
					ServiceManager.getManager().getConfigService().updateServerInfo(id, "tips", value,day);
					content="success";
				}else if(uri.indexOf("updateStatus.action")!=-1){
					ServiceManager.getManager().getConfigService().updateServerInfo(id, "status", value,day);
					content="success";
				}else if(uri.indexOf("updateBulletin.action")!=-1){
					ServiceManager.getManager().getConfigService().updateServerInfo(id, "bulletin", value);
					content="success";
				}else if(uri.indexOf("updateRate.action")!=-1){
					ServiceManager.getManager().getConfigService().updateServerRate(id, value);
					content="success";
				}else if(uri.indexOf("add.action")!=-1){
					// Takes its fields from the named parameters (name, tips, status and so on)
					// rather than from value.
					ServiceManager.getManager().getConfigService().addServerInfo(id, name, tips, status, bulletin, rate, tipsday, statusday,groupname,groupid,version,channel);
					content="success";
				}else if(uri.indexOf("remove.action")!=-1){
					ServiceManager.getManager().getConfigService().removeServer(id);
					content="success";
				}else if(uri.indexOf("addGroup.action")!=-1){
					ServiceManager.getManager().getConfigService().addServerGroup(id, groupname, groupid);
					content="success";
				}else if(uri.indexOf("renameGroup.action")!=-1){
					ServiceManager.getManager().getConfigService().renameServerGroup(groupname, groupid);
					content="success";
				}else if(uri.indexOf("updateVersion.action")!=-1){
					ServiceManager.getManager().getConfigService().updateServerInfo(id, "version", value);
					content="success";
				}else if(uri.indexOf("updateChannel.action")!=-1){
					ServiceManager.getManager().getConfigService().updateServerInfo(id, "channel", value);
					content="success";
				}
				
				// Forwarding runs even when no action matched, as long as the request is not
				// itself a forwarded copy and has an id.
				if(!"true".equals(forward)&&(id!=null||groupid!=null)){ //非转发来的请求才继续转发
					List<Object> urls = ServiceManager.getManager().getConfiguration().getList("ipd.host");
					for (Object o : urls ) {
						String url = o.toString();
						if (url != null) {
							// Each host entry is used as a prefix for this request's own URI, so
							// entry H and URI /x/updateName.action give H/x/updateName.action.
							url=url+request.getRequestURI();
							//params
							List<NameValuePair> data = new ArrayList<NameValuePair>();
							if (id != null) {
								NameValuePair serverIdPair = new NameValuePair();
								serverIdPair.setName("serverId");
								serverIdPair.setValue(id);
								data.add(serverIdPair);
							}
							if (value != null) {
								NameValuePair valuePair = new NameValuePair();
								valuePair.setName("value");
								valuePair.setValue(value);
								data.add(valuePair);
							}
							if (day != null) {
								NameValuePair dayPair = new NameValuePair();
								dayPair.setName("day");
								dayPair.setValue(day);
								data.add(dayPair);
							}
							if (name != null) {
								NameValuePair namePair = new NameValuePair();
								namePair.setName("name");
								namePair.setValue(name);
								data.add(namePair);
							}
							// tips and tipsday go out only as a pair, as do status and statusday
							// and groupname and groupid; a lone half of a pair is left out of the
							// forwarded call.
							if (tips != null&&tipsday!=null) {
								NameValuePair tipsPair = new NameValuePair();
								tipsPair.setName("tips");
								tipsPair.setValue(tips);
								data.add(tipsPair);
								
								NameValuePair tipsdayPair = new NameValuePair();
								tipsdayPair.setName("tipsday");
								tipsdayPair.setValue(tipsday);
								data.add(tipsdayPair);
							}
							if (status != null&&statusday!=null) {
								NameValuePair statusPair = new NameValuePair();
								statusPair.setName("status");
								statusPair.setValue(status);
								data.add(statusPair);
								
								NameValuePair statusdayPair = new NameValuePair();
								statusdayPair.setName("statusday");
								statusdayPair.setValue(statusday);
								data.add(statusdayPair);
							}
							if (rate != null) {
								NameValuePair ratePair = new NameValuePair();
								ratePair.setName("rate");
								ratePair.setValue(rate);
								data.add(ratePair);
							}
							if (bulletin != null) {
								NameValuePair bulletinPair = new NameValuePair();
								bulletinPair.setName("bulletin");
								bulletinPair.setValue(bulletin);
								data.add(bulletinPair);
							}
							if (version != null) {
								NameValuePair versionPair = new NameValuePair();
								versionPair.setName("version");
								versionPair.setValue(version);
								data.add(versionPair);
							}
							if (channel != null) {
								NameValuePair channelPair = new NameValuePair();
								channelPair.setName("channel");
								channelPair.setValue(channel);
								data.add(channelPair);
							}
							if (groupname != null&&groupid!=null) {
								NameValuePair groupnamePair = new NameValuePair();
								groupnamePair.setName("groupname");
								groupnamePair.setValue(groupname);
								data.add(groupnamePair);
								
								NameValuePair groupidPair = new NameValuePair();
								groupidPair.setName("groupid");
								groupidPair.setValue(groupid);
								data.add(groupidPair);
							}
							
							// Marks the copy so the peer's forward test skips re-forwarding, which
							// keeps hosts from sending the call back and forth.
							NameValuePair forwardPair = new NameValuePair();
							forwardPair.setName("forward");
							forwardPair.setValue("true");
							data.add(forwardPair);
							
							// Called once per host, in list order, inside this request; the reply
							// below is written only after every call returns.
							HttpClientUtil.PostData(url, data);
						}
					}
				}
				
				
				
			}else{
				// Rejected requests are only logged by client address, and the body stays fail.
				System.out.println("ip:"+ServiceManager.getManager().getConfigService().getIpAddr(request));
			}

			os.write(content);
			os.flush();
			os.close();

		} catch (Exception ex) {
			// Exceptions are only printed; if one is thrown before the write, the client gets 200
			// with an empty body.
			ex.printStackTrace();
		}
	}

	
}
