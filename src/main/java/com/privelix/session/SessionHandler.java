/*
 * MINA handler that ties connections to Session objects. sessionCreated registers a subclass-made
 * session under the IoSession id, messageReceived passes each decoded bean and that session to the
 * handler for the bean's class, and sessionClosed unregisters the session and calls closed. The
 * registry is the state shared across these callbacks.
 */
package com.privelix.session;

import com.privelix.net.IHandler;
import com.privelix.net.ProtocolFactory;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

/**
 * 会话处理：登记会话，把收到的数据交给对应的处理器
 */
public abstract class SessionHandler extends IoHandlerAdapter {

	private static Logger log = Logger.getLogger(SessionHandler.class);
	private SessionRegistry registry;

	public SessionHandler(SessionRegistry registry) {
		this.registry = registry;
	}

	public abstract Session createSession(IoSession session);

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		// Runs when the connection is set up, so later callbacks find the session under the same
		// id.
		registry.register(session.getId(), createSession(session));
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		IHandler<Object> handler = ProtocolFactory.getHandler(message.getClass());
		if (handler == null) {
			log.warn("没有处理器:" + message.getClass().getName());
			return;
		}
		// message is the bean produced by the filter chain, so its class selects the handler.
		handler.handle(registry.getSession(session.getId()), message);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		Session s = registry.unregister(session.getId());
		// Null if the session was already removed or was never registered.
		if (s != null) {
			s.closed();
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		log.error("session " + session.getRemoteAddress() + " error", cause);
		// Any exception closes the connection, which then leads to sessionClosed and its cleanup.
		session.closeNow();
	}
}
