/*
 * Test hook that overwrites the current online count of every line of one server with the same
 * number, then writes the server's resulting online and maximum player figures as text.
 */
package com.privelix.server.servlet;

import com.privelix.server.service.LineInfo;
import com.privelix.server.service.ServerInfo;
import com.privelix.server.service.ServiceManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 在线人数测试Servlet
 * 
 */
public class TestServlet extends HttpServlet {
	private static final String CONTENT_TYPE = "text/html;charset=utf-8";
	private static final long serialVersionUID = 1911747458628093909L;


	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		response.setContentType(CONTENT_TYPE);
		response.setCharacterEncoding("utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		
		String serverid = request.getParameter("serverid");
		String online = request.getParameter("online");
		
		try {
			// A missing or non-numeric serverid makes the Integer constructor throw; the catch
			// prints it and leaves the 200 response empty.
			ServerInfo serverInfo = ServiceManager.getManager().getServerListService().getServerInfo(new Integer(serverid));
			
			Map<Integer, LineInfo> lineMap=serverInfo.getLineMap();
			for (Integer key: lineMap.keySet()) {
				LineInfo lineInfo=lineMap.get(key);
				// Each line gets the full online value rather than a share; a non-numeric online
				// throws on the first line, so nothing is changed and nothing is written.
				lineInfo.setCurrOnline(Integer.parseInt(online));
			}
			
			ServletOutputStream out = response.getOutputStream();
			OutputStreamWriter os = new OutputStreamWriter(out, "utf-8");
			os.write("在线人数："+serverInfo.getOnline()+"/"+serverInfo.getMaxPlayer());
			os.flush();
			os.close();
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	

}
