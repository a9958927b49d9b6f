/*
 * Keeps the in-memory registry of servers and their connected lines: each configured server id
 * maps to a ServerInfo whose line map holds a LineInfo per registered connection, and lineInfoMap
 * indexes those same LineInfo objects by line id. initService and updateServerList fill the server
 * map from ConfigService, while addServer and removeServer keep both maps in step as lines connect
 * and leave. A line is only registered under a server id already in the server map, so the config
 * load has to run before any registration. getShowServerList filters servers by channel, version
 * and audit flags, and getDefaultServer picks one of the survivors by configured weight.
 */
package com.privelix.server.service;

import com.privelix.session.Session;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ServerListService
{
	/**
	 * Keyed by configured server id; updateServerList swaps in a new map, so a reference taken
	 * earlier from getServerInfoMap keeps pointing at the old one.
	 */
	private Map<Integer, ServerInfo> serverInfoMap;
	/**
	 * Keyed by line id across all servers, holding the same LineInfo objects as each server's line
	 * map.
	 */
	private Map<Integer, LineInfo> lineInfoMap;
	private Logger log;

	/**
	 * 初始化服务
	 */
	public void initService()
	{
		// Creates one empty ServerInfo per configured id and attaches its config; addServer
		// ignores any server id not created here.
		List<Integer> serverList = ServiceManager.getManager().getConfigService().getAllServer();
		for (Integer id : serverList)
		{
			ServerInfo serverInfo = new ServerInfo();
			serverInfoMap.put(id, serverInfo);
			serverInfo.setConfig(ServiceManager.getManager().getConfigService().getServerInfo(id));
		}
		ServiceManager.getManager().getConfigService().loadLockDeviceListSource();
	}

	/**
	 * 更新服务器列表
	 */
	public void updateServerList()
	{
		// Builds a fresh map of only the ids still in the config, reusing existing ServerInfo
		// objects so their registered lines survive the reload; ids dropped from the config are
		// left out of the new map.
		Map<Integer, ServerInfo> serverMap = new ConcurrentHashMap<Integer, ServerInfo>();
		List<Integer> serverList = ServiceManager.getManager().getConfigService().getAllServer();
		for (Integer id : serverList)
		{
			ServerInfo serverInfo = serverInfoMap.get(id);
			if (serverInfo != null)
			{
				serverInfo.setConfig(ServiceManager.getManager().getConfigService().getServerInfo(id));
			}
			else
			{
				serverInfo = new ServerInfo();
				serverInfoMap.put(id, serverInfo);
				serverInfo.setConfig(ServiceManager.getManager().getConfigService().getServerInfo(id));
			}
			serverMap.put(id, serverInfo);
		}
		serverInfoMap = serverMap;
	}

	/**
	 * 通过ID取得线路信息
	 * 
	 * @param id
	 * @return
	 */
	public LineInfo getLineInfoById(int id)
	{
		return lineInfoMap.get(id);
	}

	/**
	 * 执行服务器注册
	 * 
	 * @param id
	 * @param address
	 * @param serverId
	 * @param date
	 * @param session
	 */
	public synchronized void addServer(int id, String address, int serverId, int date, Session session)
	{

		// A line whose server id isn't configured is only reported, not registered.
		ServerInfo serverInfo = serverInfoMap.get(serverId);
		if (null != serverInfo)
		{
			serverInfo.setDate(date);
			Map<Integer, LineInfo> lineMap = serverInfo.getLineMap();
			List<LineInfo> lineList = new ArrayList<LineInfo>(lineMap.values());
			// Iterates over a copy because removeServer deletes from this same line map; a
			// reconnect from the same address drops the earlier line and closes its session
			// instead of adding a second line.
			for (LineInfo line : lineList)
			{
				if (line.getAddress().equals(address))
				{
					removeServer(serverId, line.getId());
					line.getSession().close();
					break;
				}
			}
			// The new line goes into both the server's line map and lineInfoMap under the same id,
			// overwriting any entry already held there.
			LineInfo info = new LineInfo();
			// 服务器或线路ID
			lineMap.put(id, info);
			lineInfoMap.put(id, info);
			info.setId(id);
			info.setAddress(address);
			info.setServerId(serverId);
			info.setSession(session);
			log.info("AddServer------------line:" + id + "------ServerId:" + serverId);
			System.out.println("AddServer------------line:" + id + "------ServerId:" + serverId);
		}
		else
		{
			System.out.println("serverinfo.xml 没有配置id: " + serverId);
		}

	}

	/**
	 * Does nothing unless the server exists and holds that line id; otherwise removes the line
	 * from both maps and has LineService drop what it keeps for that line. The session is not
	 * closed here; addServer closes it itself.
	 */
	public void removeServer(int serverId, int id)
	{
		if (serverInfoMap.containsKey(serverId))
		{
			if (serverInfoMap.get(serverId).getLineMap().containsKey(id))
			{
				serverInfoMap.get(serverId).getLineMap().remove(id);
				log.info("======================================================================");
				log.info("RemoveServer---------line:" + id + "---------ServerId:" + serverId);
				lineInfoMap.remove(id);

				ServiceManager.getManager().getLineService().removeAll(id);
			}
		}
	}

	public class InfoComparator implements Comparator<ServerInfo>
	{
		@Override
		public int compare(ServerInfo info1, ServerInfo info2)
		{
			// Orders servers by ascending configured weight.
			return info1.getConfig().getRandom() - info2.getConfig().getRandom();
		}
	}

	public ServerListService()
	{
		this.serverInfoMap = new ConcurrentHashMap<Integer, ServerInfo>();
		this.lineInfoMap = new ConcurrentHashMap<Integer, LineInfo>();
		this.log = Logger.getLogger(ServerListService.class);
	}

	public Map<Integer, ServerInfo> getServerInfoMap()
	{
		return serverInfoMap;
	}

	public ServerInfo getServerInfo(Integer serverId)
	{
		return serverInfoMap.get(serverId);
	}

	public List<ServerInfo> getServerInfoList()
	{
		return new ArrayList<ServerInfo>(serverInfoMap.values());
	}

	/**
	 * 通过ServerID取得服务器
	 * 
	 * @param id
	 * @return
	 */
	public Session getSessionByServerId(String id)
	{
		// Integer.valueOf throws NumberFormatException for a non-numeric id.
		ServerInfo server = serverInfoMap.get(Integer.valueOf(id));
		if (server == null)
		{
			System.out.println("======没找到server:" + id);
			return null;
		}
		// Returns the session of whichever line the line map's iterator yields first, or null when
		// the server has no lines.
		Iterator<LineInfo> iterator = server.getLineMap().values().iterator();
		if (iterator.hasNext())
		{
			LineInfo info = iterator.next();
			return info.getSession();
		}
		return null;
	}

	/**
	 * 取得服务器列表（不按权重）
	 * @return
	 */
	public List<ServerInfo> getServerList()
	{
		return new ArrayList<ServerInfo>(serverInfoMap.values());
	}

	private int getRandomNum(int start, int end)
	{
		// Yields an int from start up to end minus one; for example (1, 9) gives 1 through 8.
		return (int) (Math.random() * (end - start) + start);
	}
	
	/**
	 * A server is kept only if it is in the channel, allowed for that channel by
	 * ChannelServerInfoService and in the version; audit clients then see only audit servers, all
	 * others only servers that are neither audit nor hidden.
	 */
	public List<ServerInfo> getShowServerList(String channel,String version,boolean isAuditVersion){
		List<ServerInfo> serverList = this.getServerList();
		List<ServerInfo> list = new ArrayList<ServerInfo>();
		ChannelServerInfoService channelServerInfoService =  ServiceManager.getManager().getChannelServerInfoService();
		for (ServerInfo s : serverList)
		{
			if(!s.isInChannel(channel)){
				continue;
			}
			boolean canShow =  channelServerInfoService.isCanShow(channel, s.getConfig().getId());
			if(!canShow){
				continue;
			}
			if(!s.isInVersion(version)){
				continue;
			}
			if(isAuditVersion){
				if(s.isAudit()){
					list.add(s);
				}
			}else{
				if(s.isAudit() || s.isHide()){
					continue;
				}
				list.add(s);
			}
		}		
		return list;
	}
	
	/**
	 * 按权重取得默认服务器
	 * @return
	 */
	public ServerInfo getDefaultServer(String channel,String version,boolean isAuditVersion)
	{
		List<ServerInfo> serverList = this.getShowServerList(channel, version, isAuditVersion);
		if(serverList.size() == 0){
			return null;
		}
		// 只有一个直接返回第一个
		if (serverList.size() == 1)
		{
			return serverList.get(0);
		}

		int totalPercent = 0;
		for (ServerInfo server : serverList)
		{
			totalPercent += server.getConfig().getRandom();
		}
		// 如果总数权重为0,返回ID最大的一个
		if (totalPercent == 0)
		{
			// Picks the largest positive id; if no id is above 0, the first server is returned.
			int id = 0;
			int index = 0;
			for (int i = 0; i < serverList.size(); i++)
			{
				ServerInfo s  = serverList.get(i);
				if(s.getConfig().getId() > id){
					id = s.getConfig().getId();
					index = i;
				}
			}
			return serverList.get(index);
		}
		// 按总数随机
		int random = getRandomNum(1, totalPercent + 1);
		int percent = 0;
		for (ServerInfo server : serverList)
		{
			percent += server.getConfig().getRandom();
			if (percent >= random)
			{
				return server;
			}
		}

		System.out.println("错误！不能按权重取到SERVER");
		return serverList.get(0);
	}

}
