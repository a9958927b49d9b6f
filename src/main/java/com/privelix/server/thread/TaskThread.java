/*
 * Copies database accounts into Redis once, then loops forever: it sleeps the configured minutes
 * and asks the account service to persist its cached data.
 */
package com.privelix.server.thread;

import com.privelix.server.service.ServiceManager;

import org.apache.log4j.Logger;

public class TaskThread implements Runnable {

	Logger log = Logger.getLogger(TaskThread.class);

	private int sleep = 60000;

	public TaskThread(int min){
		// Zero is treated as one minute, so min 0 gives 60000 ms and min 5 gives 300000 ms.
		min = min ==0 ? 1 :min;
		sleep = 60000 * min;
	}
	
	public void run() {
		// 启动时把数据库中的账号转储到Redis
		ServiceManager.getManager().getAccountService().dbToRedis();
		while(true) {
			try {
				//等待下一次执行
				Thread.sleep(sleep);
				//定时将缓存中账户数据更新到数据库
				ServiceManager.getManager().getAccountService().createPersisted();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("TaskThread error!");
			}
		}
	}
	

	
}
