/*
 * Limits how many requests one client address may make per second. A lazily created shared
 * instance reads its limit from the configuration. filter then keeps, for each address from
 * getIpAddr, when its current one-second window began and how many requests that window has
 * admitted.
 */
package com.privelix.server.service.factory;

import com.privelix.server.service.ServiceManager;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**  
* 控制单个ip访问频率
*/
public class IpManager {

	//存储每个ip的访问日期map
	private Map<String, Long> ipDateMap;

	//存储每个ip访问次数的map
	private Map<String, Integer> ipCountMap;
	
	protected static IpManager instance = null;
	
	private int ipcount = 100;

	
	public static IpManager getInstance() {
		synchronized (IpManager.class) {
			if (null == instance) {
				instance = new IpManager();
				try {
					instance.launch();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return instance;
	}
	
	private void launch(){
		ipDateMap = new HashMap<String, Long>();
		ipCountMap = new HashMap<String, Integer>();
		// A missing or zero "ipcount" setting means a limit of 100.
		ipcount = ServiceManager.getManager().getConfiguration().getInt("ipcount");
		ipcount = (ipcount==0?100:ipcount);
	}
	
	/**
	 * 来自同一ip的请求默认为1秒访问最多100次，超过则拒绝服务
	 * @param request  访问请求
	 * @return true 正常访问 false 超过访问次数
	 */
	public synchronized boolean filter(HttpServletRequest request) {
		// Both maps are plain HashMaps shared by every request thread, which is why filter is
		// synchronized.
		final String ip = getIpAddr(request);
		final long nowTime = System.currentTimeMillis();
		Integer count = ipCountMap.get(ip);
		count = (count == null) ? 0 : count;
        // 距本次计数开始超过1秒（或首次访问）时重新计数
		Long ipTime = ipDateMap.get(ip);
		ipTime = (ipTime == null) ? 0L : ipTime;
        // An unknown address reads as time 0, so its first request always opens a window. Windows
        // are fixed from that request, not sliding, and the opening request resets the count to 0.
        if (nowTime - ipTime > 1000L) {
            ipCountMap.put(ip, 0);
            ipDateMap.put(ip, nowTime);
            return true;
        }
		
        // ip访问次数超过设置的最大访问次数时拒绝
        if (count > ipcount) {
        	// Refused requests leave the count unchanged, so the address is admitted again once a
        	// request arrives more than 1000 ms after its window began.
        	System.out.println("ip:"+ip+" count/s:"+count);
        	return false;
        } else {
            ipCountMap.put(ip, count + 1);
            return true;
        }
	}
	
	public String getIpAddr(HttpServletRequest request) { 
	    // 转发头由客户端任意填写，只认连接的来源地址
	    return request.getRemoteAddr(); 
	} 

}
