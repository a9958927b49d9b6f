package com.privelix.empire.protocol;

/**
 * 协议号：常量名即数据类名
 */
public class Protocol {

	/** 线路注册 */
	public static final int ServerRegister = 1001;
	/** 线路上报在线人数 */
	public static final int OnlineInfo = 1002;
	/** 玩家已进入线路 */
	public static final int EnterServer = 1003;
	/** 下发玩家token到线路 */
	public static final int SetTokenInfo = 2001;
}
