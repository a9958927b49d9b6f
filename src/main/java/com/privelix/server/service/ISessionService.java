package com.privelix.server.service;

import com.privelix.net.IService;
import com.privelix.net.ISession;

/**
 * 接口：提供了新增聊天连接，移除聊天连接，获取聊天连接的方法。
 */
public interface ISessionService extends IService {

	/**
	 * 新增一个聊天连接
	 * 
	 * @param session
	 *            :聊天连接的会话
	 */
	public void addSession(ISession session);

	/**
	 * 移除一个聊天连接
	 * 
	 * @param session
	 */
	public void removeSession(ISession session);

	/**
	 * 获取一个聊天连接
	 * 
	 * @param sessionId
	 *            连接的id
	 * @return 该id对应的聊天连接
	 */
	public ISession getSession(String sessionId);

}
