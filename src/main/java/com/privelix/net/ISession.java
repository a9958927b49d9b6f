/*
 * Connection session abstraction: integer id, sending a message, and closing.
 */
package com.privelix.net;

/**
 * 连接会话
 */
public interface ISession {

	public int getId();

	/** 发送数据 */
	public void write(Object message);

	/** 关闭连接 */
	public void close();
}
