/*
 * Answers a client's queue poll for one server in plain text. "0" lets the client in; any other
 * number is its place in that server's queue, which IQueuingService holds. A client sending
 * exit=true is removed and gets "0". A token not yet queued joins only when someone is already
 * waiting or the server is above 95% load.
 */
package com.privelix.server.servlet;

import com.privelix.server.service.IQueuingService;
import com.privelix.server.service.ServerInfo;
import com.privelix.server.service.ServiceManager;

import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class QueuingServlet extends HttpServlet
{
	private static final String CONTENT_TYPE = "text/html;charset=utf-8";
	private static final long serialVersionUID = 1911747458628093909L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
			IOException
	{
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException
	{
		// The headers are set before the parameter checks, so an early return sends an empty 200
		// body.
		response.setContentType(CONTENT_TYPE);
		response.setCharacterEncoding("utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		try
		{
			String serverid = request.getParameter("serverid");
			String token = request.getParameter("token");
			// 退出，true或者false
			String exit = request.getParameter("exit");
			if (serverid == null || token == null)
			{
				return;
			}
			// 得到排队服务
			IQueuingService queuingService = ServiceManager.getManager().getQueuingService();
			// 根据参数输入的情况，赋值
			String result = "0";
			// 如果服务器id为空，或者token为空的话，直接返回
			if (serverid == null || token == null)
			{
				return;
			}
			// 退出标记为true
			if ("true".equals(exit))
			{
				// 从排队队列中删除自己
				queuingService.delRange(serverid, token);
			}
			// 在白名单中的直接放行
			else if (queuingService.isWhitelist(serverid, token))
			{
				result = "0";
			}
			else
			{
				// 获取排队名次
				Long rank = queuingService.getRank(serverid, token);
				if (rank != null)
				{
					// The stored rank is sent plus one, so rank 0 appears as "1".
					result = (rank + 1) + "";
				}
				else
				{
					long count = queuingService.getRangeCount(serverid);
					// 已有人排队或服务器已满时加入排队
					if (count > 0 || isFull(serverid))
					{
						queuingService.addRange(serverid, token);
						// 获取排队名次
						rank = queuingService.getRank(serverid, token);
						result = (rank + 1) + "";
					}
				}
			}
			ServletOutputStream out = response.getOutputStream();
			OutputStreamWriter os = new OutputStreamWriter(out, "utf-8");
			os.write(result);
			os.flush();
			os.close();
		}
		catch (Exception ex)
		{
			// Failures, such as a non-numeric serverid reaching isFull, are only printed, and no
			// body is written.
			ex.printStackTrace();
		}
	}

	/**
	 * Example: maxPlayer 2000 with 1950 online gives 0.975, so the server counts as full; an
	 * unknown server id never does.
	 */
	private boolean isFull(String serverid)
	{
		ServerInfo serverInfo = ServiceManager.getManager().getServerListService()
				.getServerInfo(new Integer(serverid));
		if (serverInfo == null)
			return false;
		float maxplayer = serverInfo.getMaxPlayer() * 1.0f;
		int online = serverInfo.getOnline();
		float p = online / maxplayer;
		return p > 0.95f;
	}

}
