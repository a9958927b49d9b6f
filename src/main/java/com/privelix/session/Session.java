/*
 * Wraps a MINA IoSession with an int id, which stays 0 until setId is called. Writes go straight
 * to the connection, and subclasses override closed to react after a disconnect.
 */
package com.privelix.session;

import com.privelix.net.ISession;

import org.apache.mina.core.session.IoSession;

/**
 * 连接会话
 */
public class Session implements ISession {

	private int id;
	private IoSession ioSession;

	public Session(IoSession ioSession) {
		this.ioSession = ioSession;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void write(Object message) {
		ioSession.write(message);
	}

	public void close() {
		// closeNow closes without waiting for pending writes to flush.
		ioSession.closeNow();
	}

	/** 连接已关闭 */
	public void closed() {
	}
}
