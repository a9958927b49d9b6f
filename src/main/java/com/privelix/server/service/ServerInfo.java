/*
 * Holds one server's file configuration together with live data for each of its lines, keyed by
 * line id in a concurrent map. Capacity and online totals are sums over the lines. Status checks
 * read the configured status and clear a timed status once it has expired.
 */
package com.privelix.server.service;

import com.privelix.server.bean.ServerInfoBean;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServerInfo {

	/** 文件配置 */
	private ServerInfoBean config;
	private Map<Integer, LineInfo> lineMap = new ConcurrentHashMap<Integer, LineInfo>();
	private int date;

	public ServerInfoBean getConfig() {
		return config;
	}

	public void setConfig(ServerInfoBean config) {
		this.config = config;
	}

	public Map<Integer, LineInfo> getLineMap() {
		return lineMap;
	}

	public int getDate() {
		return date;
	}

	public void setDate(int date) {
		this.date = date;
	}
	
	/** 获取总的承载量 */
	public int getMaxPlayer()
	{
		// An empty map gives 0; otherwise each line's maximum is added, so lines of 500 and 300
		// give 800.
		if(lineMap.isEmpty()) return 0;
		int count = 0;
		Set<Integer> keyset = lineMap.keySet();
		for (Integer key : keyset) {
			count = count + lineMap.get(key).getMaxOnline();
		}
		return count;
	}
	
	/** 获取总的在线人数 */
	public int getOnline()
	{
		if(lineMap.isEmpty()) return 0;
		int count = 0;
		Set<Integer> keyset = lineMap.keySet();
		for (Integer key : keyset) {
			count = count + lineMap.get(key).getCurrOnline();
		}
		return count;
	}
	
	/** 状态 -1 隐藏 0正常 1测试 2审核，大于2的状态到期后恢复为0 */
	public int getStatus()
	{
		// A status above 2 with a positive statustime is temporary: once the current time in
		// milliseconds passes statustime, both are reset to 0 in config, so later calls also see
		// status 0.
		if(config.getStatus() > 2 && config.getStatustime() > 0)
		{
			Calendar cal = Calendar.getInstance();
			if(cal.getTimeInMillis() > config.getStatustime())
			{
				//超过了时间
				config.setStatus(0);
				config.setStatustime(0L);
			}
		}
		return config.getStatus();
	}
	
	/*是否处于审核状态*/
	public boolean isAudit()
	{
		return (getStatus() == 2);
	}
	
	/*是否隐藏状态*/
	public boolean isHide(){
		return (getStatus() == -1);
	}
	
	/*是否测试状态*/
	public boolean isTest(){
		return (getStatus() == 1);
	}
	
	/*是否在指定的版本*/
	public boolean isInVersion(String version){
		Set<String> versionset = config.getVersionSet();
		// An empty set means no restriction; the same rule holds for channels below.
		if(versionset.isEmpty()) return true;
		return versionset.contains(version);
	}
	
	/*是否在指定的渠道*/
	public boolean isInChannel(String channel){
		Set<String> channelset = config.getChannelSet();
		if(channelset.isEmpty()) return true;
		return channelset.contains(channel);
	}
	
}
