package com.privelix.server.service;

/**
 * Queue operations keyed by a queue key and a member string. getRank returns a boxed Long and is
 * documented to give -1 when the member is not queued.
 */
public interface IQueuingService {
	/**
	 * 判断是否白名单
	 * @param key
	 * @param member
	 */
	public boolean isWhitelist(String key, String member);
	
	/**
	 * 排队头号
	 * @param key
	 * @param member
	 * @return -1 未排队
	 */
	public Long getRank(String key, String member);
	
	/**
	 * 当前排队人数
	 * @param key
	 * @return
	 */
	public long getRangeCount(String key);
	
	/**
	 * 加入排队
	 * @param key
	 * @param member
	 */
	public void addRange(String key, String member);
	
	/**
	 * 获取更新时间
	 * @return
	 */
	public long getUpdateTime();
	/**
	 * Takes no argument; the stored time is chosen by the implementation.
	 */
	public void setUpdateTime();

	/**
	 * @param key
	 * @param min
	 * @param max
	 * @return
	 */
	public long getWaitingEnter(String key, long min, long max);
	
	
	/**
	 * 释放
	 */
	public void Discharged();
	public void removeWaitingEnter(String key, String member);
	
	/**
	 * 删除指定的数据
	 * @param key
	 * @param member
	 */
	public void delRange(String key, String member);
	
	/**
	 * 删除
	 * @param key
	 */
	public void delAllRange(String key);
}
