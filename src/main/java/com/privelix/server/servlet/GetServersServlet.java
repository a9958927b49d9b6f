/*
 * Dumps every server known to the server list service as a JSON array, with no token check and no
 * filtering. For each server it sums current and daily peak online across its lines and joins the
 * line ids into one string. It copies the configured status, tips, group, version, channel and
 * timing fields straight from the server config.
 */
package com.privelix.server.servlet;

import com.privelix.server.service.LineInfo;
import com.privelix.server.service.ServerInfo;
import com.privelix.server.service.ServiceManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

public class GetServersServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String CONTENT_TYPE = "text/html;charset=utf-8";

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// GET requests get the same handling as POST.
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		List<Map<String, Object>> serverList = new ArrayList<Map<String, Object>>();
		Map<Integer, ServerInfo> serverInfoMap = ServiceManager.getManager().getServerListService().getServerInfoMap();
		// Copies the map's values into a new list, so the loop order follows the map's value
		// order.
		List<ServerInfo> smList = new ArrayList<ServerInfo>(serverInfoMap.values());

		for (ServerInfo serverInfo : smList) {
			// Each id is followed by a comma: ids 1 and 2 give "1,2,", and a server with no lines
			// gets "".
			String lines = "";
			List<LineInfo> lineInfoList = new ArrayList<LineInfo>(serverInfo.getLineMap().values());
			int currOnline = 0;
			int dayMaxOnline = 0;
			if (lineInfoList.size() > 0) {
				for (LineInfo lineInfo : lineInfoList) {
					// Both totals are plain sums over the lines; dayMaxOnline adds each line's own
					// daily peak.
					currOnline += lineInfo.getCurrOnline();
					dayMaxOnline += lineInfo.getDayMaxOnline();

					lines += lineInfo.getId() + ",";
				}
			}

			Map<String, Object> server = new HashMap<String, Object>();
			serverList.add(server);
			server.put("name", serverInfo.getConfig().getName());
			server.put("serverId", serverInfo.getConfig().getId());
			server.put("currOnline", currOnline);
			server.put("dayMaxOnline", dayMaxOnline);
			server.put("tips", serverInfo.getConfig().getTips());//服务器提示信息
			// This is the raw configured status, not the load-derived value the player-facing list
			// computes.
			server.put("status", serverInfo.getConfig().getStatus());
			server.put("bulletin", serverInfo.getConfig().getBulletin());
			server.put("statustime", serverInfo.getConfig().getStatustime());
			server.put("tipstime", serverInfo.getConfig().getTipstime());
			server.put("groupid", serverInfo.getConfig().getGroupid());
			server.put("groupname", serverInfo.getConfig().getGroupname());
			server.put("random", serverInfo.getConfig().getRandom());
			server.put("version", serverInfo.getConfig().getVersion());
			server.put("channel", serverInfo.getConfig().getChannel());
			server.put("line", lines);
		}

		JSONArray obj = JSONArray.fromObject(serverList);
		// No response encoding is set here; the writer below encodes UTF-8, matching the charset
		// declared in the content type.
		response.setContentType(CONTENT_TYPE);
		response.setStatus(HttpServletResponse.SC_OK);

		ServletOutputStream out = response.getOutputStream();

		OutputStreamWriter os = new OutputStreamWriter(out, "utf-8");
		os.write(obj.toString());
		os.flush();
		os.close();
	}

}
