/*
 * Handles a line's report that a player entered with a token. It updates the account's status and
 * time for that server, then drops the token from the pending set kept for the sending line.
 */
package com.privelix.server.handler;

import com.privelix.empire.protocol.data.server.EnterServer;
import com.privelix.net.IHandler;
import com.privelix.server.service.ServiceManager;
import com.privelix.session.Session;

/**
 * 玩家凭token进入了线路：记录登录时间，移出待进入名单
 */
public class EnterServerHandler implements IHandler<EnterServer> {

	public void handle(Session session, EnterServer data) {
		ServiceManager.getManager().getAccountService().updateStatusAndTime(data.getAccountId(), data.getServerId());
		// The session id serves as the line id, the same key under which tokens are stored per
		// line.
		ServiceManager.getManager().getLineService().removeToken(session.getId(), data.getToken());
	}
}
