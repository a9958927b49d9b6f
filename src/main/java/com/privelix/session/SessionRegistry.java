/*
 * Concurrent map from MINA connection id to Session, shared by SessionHandler's callbacks.
 */
package com.privelix.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 会话注册表：按连接ID保存会话
 */
public class SessionRegistry {

	private Map<Long, Session> sessionMap = new ConcurrentHashMap<Long, Session>();

	/**
	 * Registering the same id again replaces the earlier session.
	 */
	public void register(long ioSessionId, Session session) {
		sessionMap.put(ioSessionId, session);
	}

	public Session getSession(long ioSessionId) {
		return sessionMap.get(ioSessionId);
	}

	public Session unregister(long ioSessionId) {
		return sessionMap.remove(ioSessionId);
	}
}
