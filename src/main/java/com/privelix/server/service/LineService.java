/*
 * Keeps, per line id, the tokens sent to that line whose players have not yet entered, each with
 * its server id. addToken adds entries, removeToken drops one when a player enters, and removeAll
 * drops all of them when the line goes away.
 */
package com.privelix.server.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 线路服务：记录已发往各线路、玩家尚未进入的token
 */
public class LineService
{
	// 线路ID -> (token -> 服务器ID)
	private Map<Integer, Map<String, Integer>> tokenMap = new ConcurrentHashMap<Integer, Map<String, Integer>>();

	public void addToken(int lineId, String token, int serverId)
	{
		// computeIfAbsent creates the inner map atomically, so two first tokens for the same line
		// cannot each install a separate map.
		tokenMap.computeIfAbsent(lineId, k -> new ConcurrentHashMap<String, Integer>()).put(token, serverId);
	}

	/** 玩家已进入线路 */
	public void removeToken(int lineId, String token)
	{
		Map<String, Integer> tokens = tokenMap.get(lineId);
		// A null token is skipped because ConcurrentHashMap.remove throws on null.
		if (tokens != null && token != null)
		{
			tokens.remove(token);
		}
	}

	/** 线路断开：其未进入的玩家移出服务器的待进入名单 */
	public void removeAll(int lineId)
	{
		Map<String, Integer> tokens = tokenMap.remove(lineId);
		if (tokens == null)
		{
			return;
		}
		for (Map.Entry<String, Integer> entry : tokens.entrySet())
		{
			// The server id becomes a string key, e.g. 3 becomes "3", and each pending token is
			// removed from that server's waiting list.
			ServiceManager.getManager().getQueuingService().removeWaitingEnter(entry.getValue() + "", entry.getKey());
		}
	}
}
