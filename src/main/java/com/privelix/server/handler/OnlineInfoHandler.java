/*
 * Copies the four counts a line reports onto the LineInfo found under the sending session's id.
 */
package com.privelix.server.handler;

import com.privelix.empire.protocol.data.server.OnlineInfo;
import com.privelix.net.IHandler;
import com.privelix.server.service.LineInfo;
import com.privelix.server.service.ServiceManager;
import com.privelix.session.Session;

/**
 * 线路上报在线人数
 */
public class OnlineInfoHandler implements IHandler<OnlineInfo> {

	public void handle(Session session, OnlineInfo data) {
		LineInfo line = ServiceManager.getManager().getServerListService().getLineInfoById(session.getId());
		if (line == null) {
			// Reports from a session with no registered line are ignored, e.g. those arriving
			// before its ServerRegister.
			return;
		}
		line.setCurrOnline(data.getCurrOnline());
		line.setMaxOnline(data.getMaxOnline());
		line.setDayMaxOnline(data.getDayMaxOnline());
		line.setCrossStuts(data.getCrossStuts());
	}
}
