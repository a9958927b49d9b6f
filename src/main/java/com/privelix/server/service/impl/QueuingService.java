/*
 * Runs a login queue for each server in Redis, with keys prefixed by the server id. addRange puts
 * a token in that server's sorted queue, scored by join time. Discharged, run over every known
 * server, moves the oldest tokens into a 60-second whitelist and a waiting-to-enter set while the
 * server has room, and clearWaitingEnter drops waiting entries older than 120 seconds. isWhitelist
 * tells a client it was released, and removeWaitingEnter, called once the player logs in, frees
 * the place its waiting entry held.
 */
package com.privelix.server.service.impl;

import com.privelix.redis.service.impl.RedisService;
import com.privelix.server.service.IAccountService;
import com.privelix.server.service.IQueuingService;
import com.privelix.server.service.ServerInfo;
import com.privelix.server.service.ServiceManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("com.privelix.server.service.impl.QueuingService")
public class QueuingService implements IQueuingService {

	// 排队动态服务ID
	private final String QUEUINGKEY = ":QUEUING";           
	// 白名单标识，允许进入游戏的用户名单，key的时效60s
	private final String QUEUINGWHITELISTKEY = ":QUEUING:WHITELIST:";
	// 最新状态（白名单）更新时间
	private final String QUEUINGUPDATETIME = "QUEUINGUPDATETIME";		
	// 指定服务器已获取但未登入游戏的名单
	private final String WAITINGENTER = ":WAITINGENTER";		

	@Autowired
	@Qualifier("com.privelix.redis.service.impl.RedisService")
	private RedisService redisService;
	@Autowired
	@Qualifier("com.privelix.server.service.impl.AccountService")
	private IAccountService accountService;

	private static Logger log = Logger.getLogger(QueuingService.class);

	/**
	 * 获取用户在白名单中的状态
	 */
	@Override
	public boolean isWhitelist(String serverid, String token) {
		// True only while the whitelist key set by Discharged has not yet expired.
		return redisService.existKey(serverid + QUEUINGWHITELISTKEY + token);
	}

	/**
	 * 获取用户在排队中的排名
	 */
	@Override
	public Long getRank(String serverid, String token) {
		// A null token reports rank 0, the same as the head of the queue; otherwise the rank is
		// the token's zero-based position in join-time order.
		if (token != null) {
			return redisService.zrank(serverid + QUEUINGKEY, token);
		}
		return 0L;
	}
	
	/**
	 * 获取当前指定服务器的总排队数
	 * 
	 * @param serverid
	 * @return 排队数
	 */
	@Override
	public long getRangeCount(String serverid) {
		// The score range runs from 0 to 20,000,000,000,000, above any current millisecond
		// timestamp, so every token added by addRange is counted.
		return redisService.zcount(serverid + QUEUINGKEY, 0L, 20000000000000L);
	}
	
	/**
	 * 添加排队排名
	 */
	@Override
	public void addRange(String serverid, String token) {
		if (token == null) {return;}
		log.info(serverid + " 加入排队：" + token);
		// Scoring by the current time keeps the queue first come, first served. Adding a token
		// that is already queued updates its score and moves it to the back. The token's lifetime
		// is raised to an hour so it outlasts the wait.
		redisService.zadd(serverid + QUEUINGKEY, System.currentTimeMillis(), token);
		accountService.setTokenTime(token,3600);
	}

	/**
	 * 删除指定服务器排队排名
	 */
	@Override
	public void delRange(String serverid, String token) {
		if (token == null) {return;}
		long i = redisService.zrem(serverid + QUEUINGKEY, token);
		if (i>0) {
			log.info(serverid + " 退出排队：" + token);
		}
	}
	
	/**
	 * 删除所有排队排名
	 * 
	 * @param token
	 */
	@Override
	public void delAllRange(String token) {
		// Removes the token from the queue of every server the server list knows; with no servers
		// nothing is removed.
		Map<Integer, ServerInfo> serverInfoMap = ServiceManager.getManager().getServerListService().getServerInfoMap();
		if (serverInfoMap == null || serverInfoMap.size() < 1){
			return;
		}
		Iterator<Integer> iterator = serverInfoMap.keySet().iterator();
		while (iterator.hasNext()) {
			Integer key = iterator.next();
			delRange(key + "", token);
		}
	}

	/**
	 * 获取白名单名单最后更新时间
	 */
	@Override
	public long getUpdateTime() {
		// Returns 0 when the time has never been set.
		String time = redisService.get(QUEUINGUPDATETIME);
		if (time == null) {
			return 0L;
		}
		return Long.parseLong(time);
	}

	/**
	 * 设置最新更新时间
	 */
	@Override
	public void setUpdateTime() {
		redisService.set(QUEUINGUPDATETIME, System.currentTimeMillis() + "");
	}
	
	/**
	 * 获取指定时间内服务器待进入游戏名单
	 */
	@Override
	public long getWaitingEnter(String serverid, long min, long max) {
		return redisService.zcount(serverid + WAITINGENTER, min, max);
	}

	
	/**
	 * 服务器排排队释放.尽量使服务器在线人数达到上限
	 */
	@Override
	public void Discharged() {
		Map<Integer, ServerInfo> serverInfoMap = ServiceManager.getManager().getServerListService().getServerInfoMap();
		if (serverInfoMap == null || serverInfoMap.size() < 1){
			return;
		}
		Iterator<Integer> iterator = serverInfoMap.keySet().iterator();
		while (iterator.hasNext()) {
			Integer id = iterator.next();
			ServerInfo serverInfo = serverInfoMap.get(id);
			String serverid = id+"";
			// 仅当有人排队时才释放（加入白名单）
			if (getRangeCount(serverid) < 1) {
				continue;
			}
			// 获取指定时间内待进入数目
			long currtime = System.currentTimeMillis();
			// Counts tokens released within the last 120 seconds; the upper bound currtime*2
			// leaves the range open at the top.
			int waitingenter = (int)getWaitingEnter(serverid, currtime-120000L, currtime*2);
			if(waitingenter>0){
				log.info(serverid + " 获取到待进入游戏人数："+waitingenter);
			}
			
			// 清除过期待进入点
			clearWaitingEnter(serverid);

			// 可用名额=服务器最大人数*95%-在线数-待进入数
			int maxplayer = (int) (serverInfo.getMaxPlayer() * 0.95f);
			int online = serverInfo.getOnline();
			// Example: a maxPlayer of 1000 gives 950 after the cast truncates. With 900 online and
			// 30 waiting, free is 20, so zrange 0..19 takes the 20 longest-waiting tokens.
			int free = maxplayer - online - waitingenter;
			if ( free< 1) {
				continue;
			}
			
			Set<String> members = redisService.zrange(serverid + QUEUINGKEY, 0L, free - 1);
			// 将指定用户加入白名单，并记录待进入服务器。
			for (String token : members) {
				// Each released token gets a whitelist key, leaves the queue and enters the
				// waiting set scored by release time. It keeps counting against free room until it
				// logs in or is cleared after 120 seconds.
				redisService.set(serverid + QUEUINGWHITELISTKEY + token, token);
				// 白名单有效期设置为60秒(如用户在60秒内未加入游戏，帐号将失去白名单有效性)
				redisService.expire(serverid + QUEUINGWHITELISTKEY + token, 60);
				redisService.zrem(serverid + QUEUINGKEY, token);
				
				Map<String, Double> member = new HashMap<String, Double>();
				member.put(token, Double.valueOf(System.currentTimeMillis()));
				redisService.zadd(serverid+WAITINGENTER, member);
				
				log.info(serverid + " 加入待进名单:" + token);
			}
		}
	}
	
	/**
	 * 清除指定服务器过期的待进入名单
	 * @param serverid
	 */
	private void clearWaitingEnter(String serverid) {
		long currtime = System.currentTimeMillis();
		// Scores are release times, so every entry released at or before 120 seconds ago is
		// removed.
		Set<String> waitingenter = redisService.zrangeByScore(serverid + WAITINGENTER, 0L, currtime-120000L);

		for (String token : waitingenter){
			long result = redisService.zrem(serverid + WAITINGENTER, token);
			if(result!=0){
				log.info(serverid + " 清除过期的待进名单:" + token);
			}
		}
	}
	
	/**
	 * 用户登陆游戏后，将其从服务器的待进入名单中移除
	 * @param serverid
	 * @param token
	 */
	@Override
	public void removeWaitingEnter(String serverid,String token) {
		if (token == null) {
			return;
		}
		// Dropping the token here stops it counting against free room in Discharged. A null token,
		// for example from an expired id-to-token link, is ignored.
		long result = redisService.zrem(serverid + WAITINGENTER, token);
		if(result!=0){
			log.info(serverid + " 登陆后清除待进名单:" + token);
		}
	}
}
