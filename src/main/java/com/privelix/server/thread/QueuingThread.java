/*
 * Runs on its own thread and wakes every 2.5 seconds; whenever the queuing service's update time
 * is over 10 seconds old, it calls setUpdateTime and then Discharged.
 */
package com.privelix.server.thread;

import com.privelix.server.service.ServiceManager;

public class QueuingThread implements Runnable {

	int count = 0;
	public void start(){
		Thread t = new Thread(this);
		t.start();
	}
	public void run() {
		while(true) {
			try {
				Thread.sleep(2500);
				long updatetime = ServiceManager.getManager().getQueuingService().getUpdateTime();
				long currTime = System.currentTimeMillis();
				if(currTime - updatetime > 10000){
					ServiceManager.getManager().getQueuingService().setUpdateTime();
					ServiceManager.getManager().getQueuingService().Discharged();
				}
			} catch (Exception e) {
				// Any exception is only printed, so the endless loop keeps polling.
				e.printStackTrace();
				System.out.println("QueuingThread error!");
			}
		}
		
	}
	

	
}
