/*
 * Keeps the classpath file channelservertinfo.properties loaded and decides whether a server id
 * may be shown for a channel. The constructor loads the file once and starts a thread that checks
 * its modification time every three seconds, reloading it after a change. A reload replaces
 * channelServerInfoConfig as a whole. Until a load succeeds that field is null, and lookups return
 * empty lists.
 */
package com.privelix.server.service;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class ChannelServerInfoService implements Runnable {

	private PropertiesConfiguration channelServerInfoConfig;

	private File file;
	/**
	 * Modification time seen at the last check; stays 0 until the file is found.
	 */
	private long lastModified = 0;

	public ChannelServerInfoService() throws ConfigurationException {
		URL url = Thread.currentThread().getContextClassLoader()
				.getResource("channelservertinfo.properties");
		if (url != null) {
			file = new File(Thread.currentThread().getContextClassLoader()
					.getResource("channelservertinfo.properties").getPath());
			if (file != null) {
				lastModified = file.lastModified();
				try {
					loadSources();
				} catch (ConfigurationException e) {
					e.printStackTrace();
				}
			}
		}
		// The polling thread starts even when the file was not found, so a file that appears later
		// can still be loaded.
		start();
	}

	public void start() {
		Thread thread = new Thread(this);
		thread.setName("ChannelServerInfoService-Thread");
		thread.start();
	}

	public void run() {
		while (true) {
			if (isFileModified()) {
				try {
					loadSources();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * If the file was not found earlier, looks it up again. A change is any difference from the
	 * stored timestamp, earlier or later. The new value is recorded, so each change causes one
	 * reload.
	 */
	protected boolean isFileModified() {
		if (file == null) {
			URL url = Thread.currentThread().getContextClassLoader()
					.getResource("channelservertinfo.properties");
			if (url == null)
				return false;
			file = new File(url.getPath());
			if (file == null)
				return false;
		}
		long t = file.lastModified();
		if (t != lastModified) {
			lastModified = t;
			return true;
		}
		return false;
	}

	private void loadSources() throws ConfigurationException {
		if (file == null)
			return ;
		URL url = Thread.currentThread().getContextClassLoader().getResource("channelservertinfo.properties");
		if(url == null)
			return;
		file = new File(url.getPath());
		if (file == null)
			return;
		// The configuration is loaded by resource name and assigned to the field in one step,
		// replacing the old one.
		channelServerInfoConfig = new PropertiesConfiguration("channelservertinfo.properties");
		System.out.println("============重载================");
	}

	public List<Object> getChannelServerInfo(String key) {
		if (channelServerInfoConfig == null) {
			return new ArrayList<Object>();
		}
		return channelServerInfoConfig.getList(key);
	}

	public List<String> getKeys() {
		ArrayList<String> list = new ArrayList<String>();
		if (channelServerInfoConfig == null) {
			return list;
		}
		Iterator<String> keys = channelServerInfoConfig.getKeys();
		while (keys.hasNext()) {
			list.add(keys.next());
		}
		return list;
	}

	/** true 表示能够显示 */
	public boolean isCanShow(String channel, int serverid) {
		// 取渠道对应的白名单
		List<Object> channelInfos = getChannelServerInfo("C_" + channel);
		// Example: with C_5=101,102, channel 5 shows only 101 and 102; a channel with no C_ entry
		// hides 101 and 102 but shows any other id, such as 200.
		boolean flg = true;
		if (channelInfos != null && !channelInfos.isEmpty()) {
			// 渠道白名单不为空的话，那么就需要严格控制只能白名单上面的服务器id能够显示
			flg = false;
			for (Object object : channelInfos) {
				try {
					// Entries that are not integers throw; the exception is printed and the entry
					// is skipped.
					int channelServerId = Integer.valueOf(object.toString());
					if (channelServerId == serverid) {
						flg = true;
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// 渠道白名单为空，那么久直接需要开启屏蔽模式
			List<String> keys = getKeys();
			// 判断这个服务器是否在所有的白名单里面，如果存在，那么表示不能显示
			for (String key : keys) {
				// Scans every key in the file, not only C_ keys; break leaves only the inner loop,
				// but once flg is false it stays false.
				List<Object> infos = getChannelServerInfo(key);
				for (Object object : infos) {
					try {
						int channelServerId = Integer
								.valueOf(object.toString());
						if (channelServerId == serverid) {
							flg = false;
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return flg;
	}

}
