/*
 * Handles entering a game server. It checks the request against the IP filter, requires non-blank
 * version, serverid and token, then resolves the account and target server, following any joint
 * mapping. It records the login time and asks the user info service to build the entry JSON. Once
 * the parameters are present, any lookup failure still answers 200 with {"state":-1}. Requests
 * missing a parameter get no body, only a log line of their parameters with the token masked.
 */
package com.privelix.server.servlet;

import com.privelix.server.bean.Account;
import com.privelix.server.service.ServerInfo;
import com.privelix.server.service.ServiceManager;
import com.privelix.server.service.factory.IpManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * 进入游戏接口
 *
 */
public class IpdServlet extends HttpServlet {

    private Logger log = Logger.getLogger(IpdServlet.class);

    /**
     * Declared as JSON; the UTF-8 character encoding is set separately when responding.
     */
    private static final String CONTENT_TYPE = "application/json";
    private static final long serialVersionUID = 110325631288123751L;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doPost(req, resp);

    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The parameter string is built before any check but is logged only when a required
        // parameter is missing.
        Enumeration<?> params = request.getParameterNames(); //得到参数的名字

        String paramstr = "";
        while (params.hasMoreElements()) {
            String paramName = (String) params.nextElement();
            String[] paramValues = request.getParameterValues(paramName); //把参数值放到一个字符串数组

            // token 不写入日志
            paramstr += paramName + "=" + ("token".equals(paramName) ? "***" : paramValues[0]) + "&";
        }

        String requri = request.getRequestURI();
        // Favicon requests return before the IP filter, with no body written.
        if (requri.indexOf("favicon.ico") != -1) {
            return;
        }
        String json = "{\"state\":-1}";


        // ip拦截器过滤
        IpManager ipmanager = IpManager.getInstance();
        // Requests rejected by the IP filter get no body and no explicit status.
        if (!ipmanager.filter(request)) {
            return;
        }

        String version = request.getParameter("version");
        String serverid = request.getParameter("serverid");
        String token = request.getParameter("token");

        if (StringUtils.hasText(version) && StringUtils.hasText(serverid) && StringUtils.hasText(token)) {

            // 根据token获取到玩家帐户对象
            Account account = ServiceManager.getManager().getAccountService().getAccountByToken(token);
            if (account != null) {

                ServerInfo serverInfo = null;
                // 获取所有serverInfo 的map
                Map<Integer, ServerInfo> serverInfoMap = ServiceManager.getManager().getServerListService().getServerInfoMap();
                // serverid is already non-blank at this point, so this test always passes.
                if (null != serverid) {
                    // 获取转换后的serverid
                    String areaId = "S_" + serverid;
                    String sid = ServiceManager.getManager().getJointInfoService().getJointInfo(areaId);
                    if (null != sid) {
                        // For a mapped value with an underscore, only the part after the first
                        // underscore is used, e.g. "S_12" gives "12".
                        if (sid.indexOf("_") != -1) {
                            String[] areas = sid.split("_");
                            serverid = areas[1];
                        } else {
                            serverid = sid;
                        }
                    }
                    // A non-numeric serverid throws NumberFormatException out of doPost before any
                    // response is written.
                    Integer serverId = new Integer(serverid);
                    // 设置登录时间
                    ServiceManager.getManager().setLoginTime(serverId, Calendar.getInstance().getTimeInMillis());
                    // An id that existServer rejects leaves serverInfo null, so the reply stays
                    // {"state":-1} and only a log line is written.
                    if (ServiceManager.getManager().getConfigService().existServer(serverId)) {
                        serverInfo = serverInfoMap.get(serverId);
                    }
                }

                if (serverInfo != null) {
                    String ipAddr = ServiceManager.getManager().getConfigService().getIpAddr(request);

                    // 根据服务器信息生成进入游戏的数据
                    json = ServiceManager.getManager().getUserInfoService().infoToJson(serverInfo, version, token, account, ipAddr);

                } else {
                    log.info("serverid:" + serverid + " 取不到服务器");
                }

            } else {
                log.info("token cant find account ");
            }

            response.setContentType(CONTENT_TYPE);
            response.setCharacterEncoding("utf-8");
            response.setStatus(HttpServletResponse.SC_OK);
            ServletOutputStream out = response.getOutputStream();

            OutputStreamWriter os = new OutputStreamWriter(out, "utf-8");
            os.write(json);
            os.flush();
            os.close();
        } else {
            log.info("paramstr:" + paramstr);
        }
    }
}
