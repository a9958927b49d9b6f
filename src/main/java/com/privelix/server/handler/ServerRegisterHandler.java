/*
 * Adds the sending line to the server list under its session id, with its address, server id, date
 * and the session itself.
 */
package com.privelix.server.handler;

import com.privelix.empire.protocol.data.server.ServerRegister;
import com.privelix.net.IHandler;
import com.privelix.server.service.ServiceManager;
import com.privelix.session.Session;

/**
 * 线路注册，会话ID作为线路ID
 */
public class ServerRegisterHandler implements IHandler<ServerRegister> {

	public void handle(Session session, ServerRegister data) {
		ServiceManager.getManager().getServerListService()
				.addServer(session.getId(), data.getAddress(), data.getServerId(), data.getDate(), session);
	}
}
