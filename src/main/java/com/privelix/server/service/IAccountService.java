package com.privelix.server.service;

import com.privelix.server.bean.Account;

/**
 * 账号服务
 */
public interface IAccountService{

	/**
	 * 注册用户
	 * @param name
	 * @param password
	 * @param udid
	 * @param channel
	 * @param email
	 * @return
	 */
	public Account createAccount(String name, String password, String udid, int channel, String email);

	public Account getAccountByName(String name);

	public void updateStatusAndTime(int accountid, int serverId);

	/**
	 * Takes a boxed Integer, unlike the other id-based methods here, which take int.
	 */
	public Account getAccountById(Integer accountid);

	public void update(int id, String accountname, String newpass);

	public void createPersisted();

	public void dbToRedis();
	
	/**
	 * 根据udid 获取账号数
	 * @param udid
	 * @return
	 */
	public int getUDIDCount(String udid);
	/**
	 * 注册
	 * @param accountId
	 * @param name
	 * @param password
	 * @param email
	 * @return
	 */
	public boolean register(int accountId, String name, String password, String email);

	/**
	 * 生成凭证
	 * @param account
	 * @return
	 */
	public String createToken(Account account);
	
	public Account getAccountByToken(String token);

	public void setTokenTime(String token, int seconds);

	/**
	 * Lookup by account id; getAccountByToken goes the other way.
	 */
	public String getTokenById(int accountId);
	
	/**
	 * Identifies the account by user name, not by id.
	 */
	public void updateChannel(String userName, int channel);
	
	/**
	 * 用户信息转移
	 * @param sourceId
	 * @param targetId
	 * @return
	 */
	public boolean TransferAccount(int sourceId,int targetId);

}
