/*
 * Builds the per-player server list a client sees. doPost reads the version, token and channel
 * parameters and the caller's IP, passes them to action, and writes the returned map as UTF-8
 * JSON. action resolves the account from the token, decides whether the player is a test user, and
 * loads the shown servers for the channel and version. For each server it follows any joint
 * mapping, applies the channel, version and visibility filters, derives a status from load and
 * flags, and attaches the player's last login time. The reply has state 0 for an unknown token;
 * otherwise it has state 1, the list, the account creation time and the current time in epoch
 * seconds.
 */
package com.privelix.server.servlet;

import com.privelix.redis.service.impl.RedisService;
import com.privelix.server.bean.Account;
import com.privelix.server.bean.ServerInfoBean;
import com.privelix.server.service.ChannelServerInfoService;
import com.privelix.server.service.ConfigService;
import com.privelix.server.service.JointInfoService;
import com.privelix.server.service.LineInfo;
import com.privelix.server.service.ServerInfo;
import com.privelix.server.service.ServiceManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.springframework.util.StringUtils;

/**
 * 获取服务器列表
 *
 */
public class GetServerListServlet extends HttpServlet {

    private static final String CONTENT_TYPE = "text/html;charset=utf-8";
    private static final long serialVersionUID = 1911747458628093909L;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // GET requests get exactly the same handling as POST.
        doPost(req, resp);

    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String version = request.getParameter("version");
        String token = request.getParameter("token");
        String channel = request.getParameter("channel");
        // The IP is taken through ConfigService rather than read raw from the request, and action
        // uses it only for the test-user check.
        String ipAddr = ServiceManager.getManager().getConfigService().getIpAddr(request);

        Map<String, Object> result = action(token, version, channel, ipAddr);

        response.setContentType(CONTENT_TYPE);
        response.setCharacterEncoding("utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        ServletOutputStream out = response.getOutputStream();

        OutputStreamWriter os = new OutputStreamWriter(out, "utf-8");
        JSONObject json = JSONObject.fromObject(result);
        // Turns every "<\/" sequence in the serialized JSON back into "</" before writing.
        os.write(json.toString().replace("<\\/", "</"));
        os.flush();
        os.close();
    }

    public Map<String, Object> action(String token, String version, String channel, String ip) {
        Map<String, Object> result = new HashMap<String, Object>();
        // Stays 0 only on the early return for an unknown token; a successful run overwrites it
        // with 1.
        result.put("state", 0);//账号不存在

        ConfigService configService = ServiceManager.getManager().getConfigService();
        // 根据token获取到玩家帐户
        Account account = ServiceManager.getManager().getAccountService().getAccountByToken(token);

        if (account == null) {
            return result;
        }

        // Holds the account's stored login times as JSON, looked up below by server id string; it
        // stays an empty object when nothing is stored, so containsKey simply misses.
        JSONObject loginTimes = new JSONObject();
        if (StringUtils.hasText(account.getLoginTimes())) {
            loginTimes = JSONObject.fromObject(account.getLoginTimes());
        }

        // 判断是否是测试玩家
        boolean isTestUser = configService.isTestUser(account.getUdid());

        // Once udid, account id, username or request IP matches, the later lookups are skipped
        // because the ternary keeps true.
        isTestUser = isTestUser ? true : configService.isTestUser(account.getId() + "");
        isTestUser = isTestUser ? true : configService.isTestUser(account.getUsername());
        isTestUser = isTestUser ? true : configService.isTestUser(ip);


        boolean isAuditVersion = configService.isAuditVersion(version);
        //获取所有的服务器信息Map
        Map<Integer, ServerInfo> serverInfoMap = ServiceManager.getManager().getServerListService().getServerInfoMap();
        // 根据渠道号版本获取具体可跳转的服务器列表
        List<ServerInfo> serverInfoList = ServiceManager.getManager().getServerListService().getShowServerList(channel, version, isAuditVersion);

        List<Map<String, Object>> serverList = new ArrayList<Map<String, Object>>();
        JointInfoService jointInfoService = ServiceManager.getManager().getJointInfoService();

        //判断  是否是白渠道
        RedisService redisService = ServiceManager.getManager().getRedisService();

        // White channels are read from the Redis set WHITE:CHANNEL on every request; a null set
        // leaves isWhiteChannel false.
        Set<String> channelSet = redisService.smembers("WHITE:CHANNEL");

        //是否是白名单渠道
        boolean isWhiteChannel = false;

        if(null != channelSet && channelSet.contains(String.valueOf(account.getChannel()))){
            isWhiteChannel = true ;
        }

        ChannelServerInfoService channelServerInfoService = ServiceManager.getManager().getChannelServerInfoService();

        // Every continue below drops the server from the reply, so the filters can remove any or
        // all entries.
        for (ServerInfo serverInfo : serverInfoList) {

            ServerInfoBean serverConfig = serverInfo.getConfig();
            String serverName = serverConfig.getName();

            // A joint mapping under "S_<id>" swaps in another server from serverInfoMap; newId
            // then holds the mapped id for the login-time lookup, while serverName keeps the
            // original server's name.
            String newId = jointInfoService.getJointInfo("S_" + serverInfo.getConfig().getId());
            if (null != newId) {
                serverInfo = serverInfoMap.get(Integer.parseInt(newId));
            } else {
                newId = String.valueOf(serverConfig.getId());
            }

            // Visibility is checked against the account's stored channel, whereas the isInChannel
            // test below uses the channel request parameter.
            boolean flag = channelServerInfoService.isCanShow(String.valueOf(account.getChannel()), serverInfo.getConfig().getId());//查询服务器是否能显示
            if(! flag){
                continue;
            }

            List<LineInfo> lineInfoList = new ArrayList<LineInfo>(serverInfo.getLineMap().values());
            //按在线比例计算服务器状态
            int status = 2;
            float maxplayer = serverInfo.getMaxPlayer() * 1.0f;
            int online = serverInfo.getOnline();
            // Load ratio example: 300 online of 500 gives 0.6 and status 4, and above 0.95 gives
            // 6; with maxPlayer 0 the ratio is Infinity or NaN, every comparison fails and status
            // becomes 6.
            float p = online / maxplayer;
            if (p <= 0.4f) {
                status = 3;
            } else if (p > 0.4f && p <= 0.7f) {
                status = 4;
            } else if (p > 0.7f && p <= 0.95f) {
                status = 5;
            } else {
                status = 6;
            }

            if (status != 6) {
                // A non-zero configured status replaces the load status unless the server is at 6;
                // for example, load status 4 with a server status of 2 becomes 2.
                status = serverInfo.getStatus() == 0 ? status : serverInfo.getStatus();
            }

            if (!serverInfo.isInChannel(channel + "")) {
                continue;
            }

            if (!serverInfo.isInVersion(version)) {
                continue;
            }

            // Test servers override the status computed so far: 0 for test users and 1 for
            // everyone else.
            if (serverInfo.isTest()) {
                //是否是测试玩家
                if (isTestUser) {
                    status = 0;
                } else {
                    status = 1;//维护
                }
            }


            // Ends as 1 when the first line's cross status is 3, when the global new-server
            // protect value is non-zero, or when the account's channel is whitelisted; otherwise
            // 0.
            int newServer = 0;

            // 服务器没有子线，维护中
            if (lineInfoList.isEmpty()) {
                // This runs after the test-server check, so a server with no lines reports 1 even
                // to test users.
                status = 1;

            } else {
                // Only the first entry of the line map's values is consulted, so its order depends
                // on that map.
                LineInfo lineInfo = lineInfoList.get(0);
                newServer = lineInfo.getCrossStuts() == 3 ? 1 : 0;
                int newServerProtect = ServiceManager.getManager().getNewServerProtect();
                if (newServerProtect != 0) {
                    newServer = 1;
                }
            }

            //如果是白名单渠道不需要打新服标签
            if(isWhiteChannel){
                newServer = 1 ;
            }

            Map<String, Object> server = new HashMap<String, Object>();
            // The entry is appended before it is filled, so the list keeps the loop's order.
            serverList.add(server);
            server.put("name", serverName);
            // The id, group and bulletin fields come from the server after joint mapping, while
            // name comes from the server before it.
            server.put("serverId", serverInfo.getConfig().getId());
            server.put("groupid", serverInfo.getConfig().getGroupid());
            server.put("groupname", serverInfo.getConfig().getGroupname());
            server.put("status", status);
            server.put("bulletin", serverInfo.getConfig().getBulletin());

            Long logintime = null;
            if (loginTimes.containsKey(newId)) {
                logintime = loginTimes.getLong(newId);
            }
            // Servers with no recorded login report 0.
            server.put("loginTime", logintime == null ? 0l : logintime.longValue());
            server.put("tips", serverInfo.getConfig().getTips());//服务器提示信息
            server.put("newserver", newServer);
        }

        result.put("serverList", serverList);
        result.put("state", 1);

        int createTime = 0;
        Date createtime = account.getCreatetime();
        if (createtime != null) {
            // Milliseconds become epoch seconds cast to int; createDate stays 0 when the account
            // has no creation date.
            createTime = (int) (createtime.getTime() / 1000);
        }
        result.put("createDate", createTime);
        result.put("now", (int) (System.currentTimeMillis() / 1000));
        return result;

    }

}
