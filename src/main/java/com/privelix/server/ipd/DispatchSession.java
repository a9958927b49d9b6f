/*
 * Session for a game-server line. When the connection closes, SessionHandler calls closed(), which
 * removes the matching line from the server list.
 */
package com.privelix.server.ipd;

import com.privelix.server.service.LineInfo;
import com.privelix.server.service.ServiceManager;
import com.privelix.session.Session;

import org.apache.mina.core.session.IoSession;

/**
 * 游戏服务器线路的会话，会话ID即线路ID
 */
public class DispatchSession extends Session {

	public DispatchSession(IoSession session) {
		super(session);
	}

	/** 线路断开时移除该线路 */
	@Override
	public void closed() {
		LineInfo line = ServiceManager.getManager().getServerListService().getLineInfoById(getId());
		if (line != null) {
			// Skipped when no line was registered, e.g. a connection that closed before sending
			// ServerRegister.
			ServiceManager.getManager().getServerListService().removeServer(line.getServerId(), getId());
		}
	}
}
