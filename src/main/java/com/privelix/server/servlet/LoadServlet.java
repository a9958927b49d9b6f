/*
 * Handles an encrypted client login. doPost decrypts the "data" parameter with the configured
 * deckey. validate(data, response) then checks the channel and client version, and writes its own
 * reply when it rejects them. The second validate recomputes an MD5 signature over the request
 * fields. When that matches, action loads or creates the account through login, issues a token and
 * picks one server to recommend, with a load status. Replies are JSON objects sent with HTTP 200,
 * and their "state" field tells the outcomes apart.
 */
package com.privelix.server.servlet;

import com.privelix.server.bean.Account;
import com.privelix.server.bean.ChannelInfoBean;
import com.privelix.server.service.ConfigService;
import com.privelix.server.service.JointInfoService;
import com.privelix.server.service.LineInfo;
import com.privelix.server.service.ServerInfo;
import com.privelix.server.service.ServiceManager;
import com.privelix.server.util.CryptionUtil;
import com.privelix.server.util.MD5;
import com.privelix.utils.JsonUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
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

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class LoadServlet extends HttpServlet
{
	private static final String CONTENT_TYPE = "text/html;charset=utf-8";
	private static final long serialVersionUID = 1911747458628093909L;
	/**
	 * Log category for account lookups that take longer than 30 ms; login writes to it.
	 */
	private static Logger timeLog = Logger.getLogger("loginTimeLog");

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		// GET is handled exactly like POST, so "data" may also come from the query string.
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		// 输入参数从参数data传过来，加密存放的数据
		String data = request.getParameter("data");
		// 判断参数是否存在
		if (!StringUtils.hasText(data))
		{
			// With no data, no body is written at all.
			return;
		}

		// 解密
		data = new String(
				CryptionUtil.Decrypt(data, ServiceManager.getManager().getConfiguration().getString("deckey")),
				"utf-8");
		// 验证发过来的数据是否合法
		if (!validate(data, response))
		{
			// When validate rejects, it has already written and closed the response, or failed
			// before writing; returning here avoids sending a second body.
			return;
		}

		JSONObject paramJson = JSONObject.fromObject(data);
		String udid = paramJson.getString("id");
		String username = paramJson.getString("username");
		String password = paramJson.getString("password");
		String version = paramJson.getString("version");
		// A missing isChannel is treated as "0". The same value goes into the signature check and
		// picks the branch in login.
		String isChannel = "0";
		if (paramJson.has("isChannel"))
		{
			isChannel = paramJson.getString("isChannel");
		}
		String channel = paramJson.getString("channel");
		String sign = paramJson.getString("sign");

		// 渠道号
		int channelId = 0;
		if (channel != null)
		{
			// validate has already parsed this field as an integer, so parsing it again here does
			// not throw.
			channelId = Integer.parseInt(channel);
		}

		// 得到请求的IP
		String ipAddr = ServiceManager.getManager().getConfigService().getIpAddr(request);

		// 定义返回用的数据data
		Map<String, Object> result = new HashMap<String, Object>();
		// 验证后才执行
		if (validate(sign, udid, username, password, version, channel, isChannel))
		{
			// The signature covers the version with its dots; action strips the dots only
			// afterwards. On a mismatch result stays empty, so the client receives {}.
			result = action(udid, username, password, version, isChannel, channelId, ipAddr);
		}
		else
		{
			System.out.println("验签失败");
		}
		response.setContentType(CONTENT_TYPE);
		response.setCharacterEncoding("utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		ServletOutputStream out = response.getOutputStream();
		OutputStreamWriter os = new OutputStreamWriter(out, "utf-8");
		JSONObject json = JSONObject.fromObject(result);
		// Each "<\/" in the serialized JSON is turned back into "</" before writing; the rejection
		// replies in validate skip this step.
		os.write(json.toString().replace("<\\/", "</"));
		os.flush();
		os.close();
	}

	/**
	 * Builds the login reply. "state" is 600 for a locked device, 400 when login returned no
	 * account, and 500 for a wrong password. It is 1 on success, and then the reply also carries
	 * the token, the recommended server and the bulletins. All data comes from the services; the
	 * servlet keeps no state of its own.
	 */
	public Map<String, Object> action(String udid, String username, String password, String version,
			String isChannel, int channel, String ip)
	{
		Map<String, Object> result = new HashMap<String, Object>();
		ConfigService configService = ServiceManager.getManager().getConfigService();
		// 判断是否锁号,通过返回
		if (configService.isLockDevice(udid))
		{
			System.out.println("该设备已经被封，请联系客服 udid:" + udid + " user:" + username);
			result.put("state", 600);
			return result;
		}
		Account account = null;
		// The literal repeated-"null" username never reaches login, so it always ends with state
		// 400.
		if (!username.equals("nullnullnullnullnullnullnullnullnullnull"))
		{
			account = login(udid, username, password, channel, isChannel);
		}

		// 判断是否有该账号
		if (account == null)
		{
			result.put("state", 400);
		}
		// 判断登陆密码是否正确
		else if (!account.getPassword().equals(password))
		{
			result.put("state", 500);
		}
		else
		{
			ServiceManager.getManager().getAccountService().updateChannel(username, channel);
			// isNew is read before the status is set to 1 at the end, so an account with status 0
			// reports isNew 1.
			result.put("isNew", account.getStatus() == 0 ? 1 : 0);
			// 各服务器的登录时间
			Map<String, Object> loginTimeMap = null;
			if (StringUtils.hasText(account.getLoginTimes()))
			{
				loginTimeMap = JsonUtil.parseMap(account.getLoginTimes());
			}
			// An empty loginTimes field, or a null parse result, leaves an empty map, so no
			// earlier server is found below.
			loginTimeMap = loginTimeMap == null ? new HashMap<String, Object>() : loginTimeMap;

			result.put("state", 1);
			String token = ServiceManager.getManager().getAccountService().createToken(account);
			// Dots are stripped, so "1.2.3" becomes "123". This form is used for the audit check,
			// the server list, the bulletins and the echoed version.
			version = version.replace(".", "");
			result.put("version", version);

			String updateurlStr = "default";
			String appraisalStr = "default";

			result.put("updateurl", updateurlStr);
			result.put("appraisal", appraisalStr);
			result.put("token", token);

			// The user counts as a test user if any of the device id, account id, username or
			// request IP is listed; each later check runs only while the earlier ones fail.
			boolean isTestUser = configService.isTestUser(udid);
			isTestUser = isTestUser ? isTestUser : configService.isTestUser(account.getId() + "");
			isTestUser = isTestUser ? isTestUser : configService.isTestUser(account.getUsername());
			isTestUser = isTestUser ? isTestUser : configService.isTestUser(ip);
			boolean isAuditVersion = configService.isAuditVersion(version);
			Map<Integer, ServerInfo> serverInfoMap = ServiceManager.getManager().getServerListService()
					.getServerInfoMap();
			List<ServerInfo> serverInfoList = ServiceManager.getManager().getServerListService()
					.getShowServerList(String.valueOf(channel), version, isAuditVersion);
			ServerInfo defaultSer = ServiceManager.getManager().getServerListService()
					.getDefaultServer(String.valueOf(channel), version, isAuditVersion);

			JointInfoService jointInfoService = ServiceManager.getManager().getJointInfoService();

			ServerInfo lastServer = null;
			long lastLoginTime = 0;
			// Among the servers shown for this channel and version, the one with the greatest
			// recorded login time replaces the default. Keys are server config ids as strings.
			// With no entries, or only times of 0 or less, the default stays.
			for (ServerInfo serverInfo : serverInfoList)
			{
				Long logintime = (Long) loginTimeMap.get(String.valueOf(serverInfo.getConfig().getId()));
				if (logintime != null && logintime > lastLoginTime)
				{
					lastLoginTime = logintime;
					lastServer = serverInfo;
				}
			}
			if (lastServer != null)
			{
				defaultSer = lastServer;
			}
			// 服务器名称
			String serverName = defaultSer.getConfig().getName();
			// 判断推荐的服是否已经合服
			String newId = jointInfoService.getJointInfo("S_" + defaultSer.getConfig().getId());
			// A non-null joint entry names the server this one was merged into. The reply then
			// uses that server's id, lines, load and status, while serverName keeps the name read
			// before the switch.
			if (null != newId)
			{
				defaultSer = serverInfoMap.get(Integer.parseInt(newId));
			}
			List<LineInfo> lineInfoList = new ArrayList<LineInfo>(defaultSer.getLineMap().values());
			// 服务器状态
			// 1维护
			// 3空闲
			// 4正常
			// 5拥挤
			// 6爆满
			int status = 2;
			// 得到这个服务器上的人数
			float maxplayer = defaultSer.getMaxPlayer() * 1.0f;
			int online = defaultSer.getOnline();
			// Example: maxPlayer 1000 with 500 online gives p = 0.5 and status 4, and 960 online
			// gives 0.96 and status 6. When maxPlayer is 0 the float division yields NaN or
			// Infinity, and both fall through to status 6.
			float p = online / maxplayer;
			if (p <= 0.4f)
			{
				status = 3;
			}
			else if (p > 0.4f && p <= 0.7f)
			{
				status = 4;
			}
			else if (p > 0.7f && p <= 0.95f)
			{
				status = 5;
			}
			else
			{
				status = 6;
			}
			if (status != 6)
			{
				// Below full load, a nonzero configured server status replaces the load-based
				// value; a full server keeps 6.
				status = (defaultSer.getStatus() == 0 ? status : defaultSer.getStatus());
			}
			// On a test server only test users get 0; everyone else gets 1.
			if (defaultSer.isTest())
			{
				if (isTestUser)
				{
					status = 0;
				}
				else
				{
					status = 1;
				}
			}
			if (lineInfoList.isEmpty())
			{
				// A server with no lines is reported as 1, whatever its load or test flag.
				status = 1;
			}

			Map<String, Object> server = new HashMap<String, Object>();
			server.put("name", serverName);
			server.put("serverId", defaultSer.getConfig().getId());
			server.put("status", status);
			server.put("tips", defaultSer.getConfig().getTips());
			server.put("bulletin", defaultSer.getConfig().getBulletin());
			result.put("serverInfo", server);

			// bulletin
			result.put("bullitenList", configService.getBulletins(String.valueOf(channel), version));

			// 修改状态
			if (account.getStatus() == 0)
			{
				// This only changes the account object that login returned; nothing in this method
				// saves it.
				account.setStatus(1);
			}

		}
		return result;
	}

	/**
	 * 取得账号，不存在时创建
	 * 
	 * @param udid 玩家设备号
	 * @param name 账号名称
	 * @param pwd 密码
	 * @param channel 渠道
	 * @param isChannel 是否渠道账号
	 * @return 账号，出错时为null
	 */
	private Account login(String udid, String name, String pwd, int channel, String isChannel)
	{

		Account account = null;
		try
		{
			long sTime = System.currentTimeMillis();
			// In the "0" branch, when name equals udid, the account named after the device is
			// loaded, or created with udid as its name, password and device id. Any other name is
			// only looked up and returned at once, without creation or timing.
			if ("0".equals(isChannel))
			{
				if (udid != null && udid.equals(name))
				{
					account = ServiceManager.getManager().getAccountService().getAccountByName(udid);
					if (null == account)
					{
						account = ServiceManager.getManager().getAccountService()
								.createAccount(udid, udid, udid, channel, "");
					}
				}
				else
				{
					account = ServiceManager.getManager().getAccountService().getAccountByName(name);
					return account;
				}
			}
			else
			{
				account = ServiceManager.getManager().getAccountService().getAccountByName(name);
				// Channel accounts are created on their first login with the given name and
				// password. When a "hero-9-" name is not found, the lookup is retried with that
				// prefix replaced by "hero-11-". A hit then gets the original name set as its
				// password in memory.
				if (account == null && name.startsWith("hero-9-"))
				{
					String wdjname = name.replace("hero-9-", "hero-11-");
					account = ServiceManager.getManager().getAccountService().getAccountByName(wdjname);
					if (account != null)
					{
						account.setPassword(name);
					}
				}
				if (account == null)
				{
					account = ServiceManager.getManager().getAccountService()
							.createAccount(name, pwd, udid, channel, "");
				}
			}
			long time = System.currentTimeMillis() - sTime;
			// Only lookups slower than 30 ms are logged.
			if (time > 30)
			{
				timeLog.info("-----login time:" + time);
			}
			return account;
		}
		catch (Exception e)
		{
			// Any exception yields null, which action reports as state 400.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 验证发送过来的数据是否合法
	 * 
	 * @param data 发送过来的数据
	 * @param response 返回数据的对象
	 * @return
	 */
	private boolean validate(String data, HttpServletResponse response)
	{
		ChannelInfoBean channelInfo = null;
		try
		{
			// 把发送过来的数据其中version抽出
			JSONObject json = JSONObject.fromObject(data);
			// A missing version or channel, or a non-numeric channel, throws into the catch, which
			// returns false without writing a reply.
			String version = json.getString("version");
			// 渠道
			String channel = json.getString("channel");
			// 抽出渠道所对应的数据
			channelInfo = ServiceManager.getManager().getConfigService()
					.getChannelInfo(Integer.parseInt(channel));
			// 找不到渠道时使用默认配置
			if (channelInfo == null)
			{
				// An unknown channel id falls back to the default channel config; if that is
				// missing too, false is returned and nothing is written.
				channelInfo = ServiceManager.getManager().getConfigService().getDefaultChannelInfo();
				// 默认渠道配置也没有
				if (channelInfo == null)
				{
					System.out.println("默认渠道配置为null");
					return false;
				}
			}
			// 判断渠道是否允许连接服务端
			if (!channelInfo.isState())
			{
				// A disabled channel gets state 403 with the update and review URLs, an empty
				// token and an empty serverList; version here still has its dots.
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("state", 403);
				result.put("version", version);
				result.put("updateurl", channelInfo.getUpdate());
				result.put("appraisal", channelInfo.getReview());
				result.put("token", "");
				List<Map<String, Object>> serverList = new ArrayList<Map<String, Object>>();
				result.put("serverList", serverList);
				response.setContentType(CONTENT_TYPE);
				response.setCharacterEncoding("utf-8");
				response.setStatus(HttpServletResponse.SC_OK);
				ServletOutputStream out = response.getOutputStream();
				OutputStreamWriter os = new OutputStreamWriter(out, "utf-8");
				json = JSONObject.fromObject(result);
				os.write(json.toString());
				os.flush();
				os.close();
				return false;
			}

			// Allowed versions are compared without dots, so a client sending "1.0.5" needs "105"
			// in the channel's set.
			version = version.replace(".", "");
			Set<String> allowVersion = channelInfo.getVersionSet();
			if (allowVersion.contains(version))
			{
				return true;
			}
			else
			{
				// 版本不被允许
				version = "999.999.999";
				// A disallowed version gets state 0 with the fixed version "999.999.999", plus the
				// channel's update and review URLs.
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("state", 0);
				result.put("version", version);
				result.put("updateurl", channelInfo.getUpdate());
				result.put("appraisal", channelInfo.getReview());
				result.put("token", "");
				List<Map<String, Object>> serverList = new ArrayList<Map<String, Object>>();
				result.put("serverList", serverList);
				response.setContentType(CONTENT_TYPE);
				response.setCharacterEncoding("utf-8");
				response.setStatus(HttpServletResponse.SC_OK);
				ServletOutputStream out = response.getOutputStream();
				OutputStreamWriter os = new OutputStreamWriter(out, "utf-8");
				json = JSONObject.fromObject(result);
				os.write(json.toString());
				os.flush();
				os.close();
				return false;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * 验签
	 * 
	 * @param sign
	 * @param udid
	 * @param username
	 * @param password
	 * @param version
	 * @param channel
	 * @param isChannel
	 * @return
	 */
	private boolean validate(String sign, String udid, String username, String password, String version,
			String channel, String isChannel)
	{
		// A blank username, password or version fails before any hashing.
		if (!StringUtils.hasText(username) || !StringUtils.hasText(password) || !StringUtils.hasText(version))
		{
			return false;
		}

		String md5key = ServiceManager.getManager().getConfiguration().getString("md5key");
		// The signature is the MD5 hex of udid, username, password, version, channel, isChannel
		// and md5key joined in that order, compared ignoring case.
		String test = udid + username + password + version + channel + isChannel + md5key;
		String check = MD5.md5Digest(test);
		return check.equalsIgnoreCase(sign);
	}
}
