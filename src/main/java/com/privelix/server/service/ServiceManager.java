/*
 * Holds the process-wide service objects behind a single instance created lazily by getManager.
 * Creating it loads the Spring context from applicationContext.xml and config.properties, then
 * builds the config-backed services. initService must follow, to create the mail and database
 * threads and fetch the account, Redis and queuing beans from Spring, and init must come after
 * that to start the threads. It also keeps a per-server login time and a new-server protection
 * value for other services to read.
 */
package com.privelix.server.service;

import com.privelix.redis.service.impl.RedisService;
import com.privelix.server.service.impl.AccountService;
import com.privelix.server.service.impl.QueuingService;
import com.privelix.server.service.impl.SendMailThread;
import com.privelix.server.thread.QueuingThread;
import com.privelix.server.thread.TaskThread;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 服务管理类
 * 
 * @Class Name ServiceManager
 */
public class ServiceManager
{
	private static ServiceManager instance;
	private PropertiesConfiguration configuration;
	private ServerListService serverListService;
	private ConfigService configService;
	private LineService lineService;
	private JointInfoService jointInfoService;
	private UserInfoService userInfoService;
	/**
	 * Last login time per server id; getLoginTime reports 0 for ids never set.
	 */
	private Map<Integer, Long> loginMap;
	private SendMailThread sendMail;

	private IAccountService accountService;
	private RedisService redisService;
	private IQueuingService queuingService;

	private Thread dbThread;

	private ChannelServerInfoService channelServerInfoService;
	/**
	 * Field initializers run before the constructor body, so the Spring context is loaded whenever
	 * the instance is created, before initService runs.
	 */
	ApplicationContext context = new ClassPathXmlApplicationContext(
			"applicationContext.xml");

	/**
	 * 新服保护
	 */
	private int newServerProtect = 0;

	private ServiceManager()
	{
		this.loginMap = new ConcurrentHashMap<Integer, Long>();
		this.serverListService = new ServerListService();
		this.lineService = new LineService();
		this.userInfoService = new UserInfoService();
		// Configuration is loaded before the services built in this block, and a configuration or
		// I/O failure aborts construction as an IllegalStateException.
		try
		{
			loadConfig();
			this.configService = new ConfigService();
			this.jointInfoService = new JointInfoService();
			this.channelServerInfoService = new ChannelServerInfoService();
		}
		catch (ConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void initService()
	{
		try
		{
			this.sendMail = new SendMailThread();
			/* 数据库操作线程 */
			int sleep = configuration.getInt("dbtime");
			dbThread = new Thread(new TaskThread(sleep));

			// Beans are looked up by the implementation's fully qualified class name, so the bean
			// ids in applicationContext.xml must match those names.
			accountService = (IAccountService) context
					.getBean(AccountService.class.getName());

			redisService = (RedisService) context.getBean(RedisService.class
					.getName());

			queuingService = (IQueuingService) context
					.getBean(QueuingService.class.getName());
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	public void init()
	{
		// 开启队列线程
		new QueuingThread().start();
		sendMail.start();
		dbThread.start();

	}

	public UserInfoService getUserInfoService()
	{
		return userInfoService;
	}

	public IAccountService getAccountService()
	{
		return accountService;
	}

	public RedisService getRedisService()
	{
		return redisService;
	}

	public IQueuingService getQueuingService()
	{
		return queuingService;
	}

	// 取得唯一实例
	public static ServiceManager getManager()
	{
		// The first call constructs the manager and every service with it;
		// ServerListService.initService reads back through this method, so it has to run after
		// construction completes.
		if (instance == null)
		{
			instance = new ServiceManager();
		}
		return instance;
	}

	// 加载配置
	public void loadConfig() throws ConfigurationException
	{
		configuration = new PropertiesConfiguration("config.properties");
	}

	public SendMailThread getSendMail()
	{
		return sendMail;
	}

	/**
	 * @return the serverListService
	 */
	public ServerListService getServerListService()
	{
		return serverListService;
	}

	public PropertiesConfiguration getConfiguration()
	{
		return configuration;
	}

	public ConfigService getConfigService()
	{
		return this.configService;
	}

	public LineService getLineService()
	{
		return lineService;
	}

	public JointInfoService getJointInfoService()
	{
		return jointInfoService;
	}

	public long getLoginTime(Integer serverId)
	{
		Long time = loginMap.get(serverId);
		return (time == null) ? 0 : time;
	}

	public void setLoginTime(Integer serverId, long time)
	{
		loginMap.put(serverId, time);
	}

	public ChannelServerInfoService getChannelServerInfoService(){
		return this.channelServerInfoService;
	}

	public int getNewServerProtect()
	{
		return newServerProtect;
	}

	public void setNewServerProtect(int newServerProtect)
	{
		this.newServerProtect = newServerProtect;
	}

	
}
