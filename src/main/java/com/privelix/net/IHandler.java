/*
 * One implementation per message type; SessionHandler passes each decoded message, together with
 * its registered session, to the matching handler.
 */
package com.privelix.net;

import com.privelix.session.Session;

/**
 * 协议处理器：处理一条协议对应的数据
 */
public interface IHandler<T> {

	public void handle(Session session, T data);
}
