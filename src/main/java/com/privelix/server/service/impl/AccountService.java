/*
 * Keeps game accounts in Redis as the working copy and writes them to the database in batches.
 * Each account is a hash under ACCOUNT:NAME:<username>. ACCOUNT:ID:<id> maps back to the username,
 * TOKEN:<token> maps a login token to the username, and TOKEN:ACCOUNT:ID:<id> maps an account to
 * its current token. Lookups fall back to the database and copy what they find into Redis. Reads
 * through the public getters, and edits, queue the username in accountName, which createPersisted
 * drains to insert or update rows. Token creation and login bookkeeping also clear or update the
 * player's entries in the queuing service.
 */
package com.privelix.server.service.impl;

import com.privelix.cache.service.IBeanService;
import com.privelix.redis.service.impl.RedisService;
import com.privelix.server.bean.Account;
import com.privelix.server.service.IAccountService;
import com.privelix.server.service.IQueuingService;
import com.privelix.server.service.ServiceManager;
import com.privelix.utils.JsonUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;
import org.apache.mina.util.ConcurrentHashSet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("com.privelix.server.service.impl.AccountService")
public class AccountService implements IAccountService {
	Logger log = Logger.getLogger(AccountService.class);
	@Autowired
	@Qualifier("com.privelix.cache.service.impl.BeanService")
	private IBeanService beanService;

	@Autowired
	@Qualifier("com.privelix.redis.service.impl.RedisService")
	private RedisService redisService;
	
	@Autowired
	@Qualifier("com.privelix.server.service.impl.QueuingService")
	private IQueuingService queuingService;
	
	public static final String ACCOUNT_NAME = "ACCOUNT:NAME:";
	private final String ACCOUNT_ID = "ACCOUNT:ID:";
	private final String UDID_COUNT = "UDID:COUNT:";
	private final String TOKEN = "TOKEN:";
	private final String TOKEN_ACCOUNT_ID = "TOKEN:ACCOUNT:ID:";
	
	// 待持久化的账号名集合：账号被访问时存入，用于异步持久化操作。
	private Set<String> accountName = new ConcurrentHashSet<String>();

	/**
	 * Returns null when Redis hands back id 0, which shows up as "0" in the map. Returns the
	 * stored account unchanged when the name already has a hash, so an existing account is never
	 * overwritten and its udid count is not raised. Only a new account gets its hash and id link
	 * written and its udid counted.
	 */
	@Override
	public Account createAccount(String name, String password, String udid, int channel, String email) {
		Account account = new Account();
		account.setUdid(udid);
		account.setUsername(name);
		account.setPassword(password);
		account.setStatus(0);
		account.setCreatetime(new Date());
		account.setId(redisService.getTableID(account.getClass()));
		account.setChannel(channel);
		account.setEmail(email);
		Map<String, String> accountMap = accountToMap(account);

		if ("0".equals(accountMap.get("id"))) {
			// 说明从redis生成id失败
			return null;
		}
		Map<String, String> map = redisService.hgetAll(ACCOUNT_NAME + name);
		if (map != null && !map.isEmpty()) {
			return mapToAccount(map);
		}

		redisService.hmset(ACCOUNT_NAME + name, accountMap);
		redisService.set(ACCOUNT_ID + account.getId(), name);
		
		// 统计当前udid创建的角色数
		setUDIDCount(udid);
		
		return account;
	}
	
	/**
	 * Drains the pending set by copying the names and then removing only those copies. A name
	 * another thread adds between the two steps therefore stays queued for the next pass.
	 */
	private  Set<String> getAllAccountName(){
		Set<String> tmp = new HashSet<String>();
		tmp.addAll(accountName);
		accountName.removeAll(tmp);
		return tmp;
	}
	
	private void addToDB(String name) {
		accountName.add(name);
	}

	/**
	 * Flattens an account into the string fields of its Redis hash. createtime is stored as epoch
	 * milliseconds and must not be null. A null loginTimes or email becomes an empty string, and a
	 * null account gives an empty map.
	 */
	private Map<String, String> accountToMap(Account account) {
		Map<String, String> result = new HashMap<String, String>();
		if (account != null) {
			result.put("id", String.valueOf(account.getId()));
			result.put("udid", account.getUdid());
			result.put("username", account.getUsername());
			result.put("password", account.getPassword());
			result.put("status", account.getStatus() + "");
			result.put("createtime", String.valueOf(account.getCreatetime().getTime()));
			result.put("channel", String.valueOf(account.getChannel()));
			result.put("loginTimes", account.getLoginTimes() == null ? "" : account.getLoginTimes());
			result.put("email", account.getEmail() == null ? "" : account.getEmail());
			// 账号已持久化设置
			result.put("persisted", account.isPersisted()+"");
		}

		return result;
	}

	/**
	 * Rebuilds an account from its hash and returns null for a missing or empty one. status,
	 * createtime, id and channel must hold numeric strings or parsing throws. A missing persisted
	 * field reads as false, since Boolean.valueOf gives true only for "true", ignoring case.
	 */
	private Account mapToAccount(Map<String, String> map) {
		if (map == null || map.isEmpty()) {
			return null;
		}
		Account account = new Account();
		account.setUdid(map.get("udid"));
		account.setUsername(map.get("username"));
		account.setPassword(map.get("password"));
		account.setStatus(Integer.valueOf(map.get("status")));
		account.setCreatetime(new Date(Long.valueOf(map.get("createtime"))));
		account.setId(Integer.valueOf(map.get("id")));
		account.setChannel(new Integer(map.get("channel")));
		account.setLoginTimes(map.get("loginTimes"));
		account.setEmail(map.get("email"));
		account.setPersisted(Boolean.valueOf(map.get("persisted")));

		return account;
	}

	/**
	 * Replaces the account's token. The previous token, found through TOKEN:ACCOUNT:ID:, is first
	 * taken out of every server queue; delAllRange does nothing when there is none. A random UUID
	 * is then stored against the username with the configured lifetime, and the id-to-token link
	 * is refreshed with its own fixed lifetime.
	 */
	@Override
	public String createToken(Account account) {
		// 获取旧token
		String old_token = redisService.get(TOKEN_ACCOUNT_ID + account.getId());
		// 从排队中清除旧token
		queuingService.delAllRange(old_token);
		
		String token = UUID.randomUUID().toString();
		// 保存token与用户名的对应关系
		redisService.set(TOKEN + token, account.getUsername());
		setTokenTime(token, tokenTime());
		// 保存账号ID与token的对应关系
		redisService.set(TOKEN_ACCOUNT_ID + account.getId(), token);
		// 有效期设置为5分钟
		redisService.expire(TOKEN_ACCOUNT_ID + account.getId(), 300);
		return token;
	}
	
	@Override
	public void setTokenTime(String token,int seconds) {
		redisService.expire(TOKEN + token, seconds);
	}
	
	/**
	 * The value is in seconds. When the key is absent or set to 0, the lifetime is 120 seconds.
	 */
	private int tokenTime(){
		//读取配置文件获取令牌失效时间
		int tokenTime = 0;
		PropertiesConfiguration config = ServiceManager.getManager().getConfiguration();
		if (config.containsKey("tokentime")) {
			tokenTime = config.getInt("tokentime");
		}
		tokenTime = (tokenTime==0)?120:tokenTime;
		return tokenTime;
	}

	@Override
	public Account getAccountByName(String name) {
		return getAccountByName(name, true);
	}

	/**
	 * Reads the Redis hash first. On a miss it searches the database by username, takes the first
	 * match, marks it persisted and caches both the hash and the id-to-name key; a database error
	 * is printed and gives null. On a hit, db decides whether the name is queued for persistence.
	 * The public getter passes true, while update, register and createPersisted pass false so that
	 * a check alone does not queue.
	 */
	private Account getAccountByName(String name, boolean db) {
		if (name == null)
			return null;
		Account account = null;
		try {
			Map<String, String> map = redisService.hgetAll(ACCOUNT_NAME + name);
			if (map == null || map.isEmpty()) {
				log.info("name:" + name + " is not exist");
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("username", name);
				try {
					List<Account> accounts = beanService.getList(Account.class, params);
					if (accounts != null && accounts.size() > 0) {
						account = accounts.get(0);
						// 此账户的数据库关联已在，设置持久化为true（saveData时判断是否执行update操作）
						account.setPersisted(true);
						log.info("name:" + name + " load from db");
						redisService.hmset(ACCOUNT_NAME + name, accountToMap(account));
						redisService.set(ACCOUNT_ID + account.getId(), name);
					} else {
						log.info("name:" + name + " is not in DB");
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else {
				account = mapToAccount(map);
				if(db){
					addToDB(name);
				}
			}
		} catch (Exception ex) {
			// Redis failures are logged with the key and passed on to the caller.
			log.info("ERROR KEY:" + ACCOUNT_NAME + name);
			throw ex;
		}
		return account;
	}

	/**
	 * Resolves the id to a username through ACCOUNT:ID:, falling back to the database row and
	 * caching its name. It then loads the full account by name, which also queues it for
	 * persistence. An id found nowhere leaves name null, so the result is null.
	 */
	@Override
	public Account getAccountById(Integer id) {
		String name = redisService.get(ACCOUNT_ID + id);
		if (name == null || "".equals(name)) {
			// 说明在redis中不存在，直接去数据库查找
			try {
				Account db = beanService.get(Account.class, id);
				if (db != null) {
					log.info("id:" + id + " load from db");
					name = db.getUsername();
					redisService.set(ACCOUNT_ID + id, name);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
		return getAccountByName(name);
	}

	@Override
	public Account getAccountByToken(String token) {
		// TOKEN:<token> lives only until its lifetime runs out, so an expired token gives null.
		if (redisService.existKey(TOKEN+token)) {
			return getAccountByName(redisService.get(TOKEN+token));
		}
		log.info("token:" + token + " is not exist");
		return null;
	}

	/**
	 * Marks the account as having entered a game; status 2 is the only status createPersisted
	 * writes out. It records the login per server in loginTimes, a JSON object from server id
	 * string to epoch milliseconds, replacing any earlier entry for that server. The whole hash is
	 * rewritten, then the account's current token is taken off that server's waiting-to-enter
	 * list.
	 */
	@Override
	public void updateStatusAndTime(int id, int serverId) {
		Account account = getAccountById(id);
		if (account != null) {
			account.setStatus(2);
			Map<String, Object> loginTimeMap = new HashMap<String, Object>();
			if (StringUtils.hasText(account.getLoginTimes())) {
				loginTimeMap = JsonUtil.parseMap(account.getLoginTimes());
			}
			loginTimeMap.put(serverId + "", Calendar.getInstance().getTimeInMillis());

			account.setLoginTimes(JSONObject.fromObject(loginTimeMap).toString());
			redisService.hmset(ACCOUNT_NAME + account.getUsername(), accountToMap(account));
			// 玩家成功登入游戏，将其从服务器的待进入名单中移除
			ServiceManager.getManager().getQueuingService().removeWaitingEnter(serverId+"", getTokenById(id));
		} else {
			log.info("updateStatusAndTime:accountId:" + id + " not be found!");
		}
	}
	
	@Override
	public String getTokenById(int id) {
		return redisService.get(TOKEN_ACCOUNT_ID + id);
	}

	@Override
	public void update(int id, String accountname, String password) {
		// Both the new name and the password must be at least 4 characters long, or nothing
		// changes.
		if (accountname.length() > 3 && password.length() > 3) {
			Account account = getAccountById(id);
			Account other = getAccountByName(accountname, false);
			String oldName = "";
			// Proceeds only if the new name is free or already belongs to this id. Because the
			// hash is keyed by username, a rename moves it to a new key.
			if (account != null && (other == null || other.getId() == id)) {
				oldName = account.getUsername();
				account.setPassword(password);
				account.setUsername(accountname);
				// 先删除旧的key
				redisService.delKeys(ACCOUNT_NAME + oldName);

				redisService.hmset(ACCOUNT_NAME + account.getUsername(), accountToMap(account));
				redisService.set(ACCOUNT_ID + account.getId(), account.getUsername());
				addToDB(accountname);
			}
		}
	}
	
	/**
	 * Makes the account under newId's username carry oldId. The old username's hash and the
	 * ACCOUNT:ID:newId link are deleted, the new username's hash gets id set to oldId, and oldId
	 * then resolves to the new username. Afterwards neither the old username nor newId resolves in
	 * Redis. Returns false without changes if either id cannot be found.
	 */
	@Override
	public boolean TransferAccount(int oldId, int newId) {
		Account oldAccount = getAccountById(oldId);
		if(oldAccount==null){
			return false;
		}
		String oldName = oldAccount.getUsername();

		Account newAccount = getAccountById(newId);
		if(newAccount==null){
			return false;
		}
		String newName = newAccount.getUsername();

		redisService.delKeys(ACCOUNT_NAME + oldName);
		redisService.delKeys(ACCOUNT_ID+newId);
		
		redisService.hset(ACCOUNT_NAME+newName, "id", oldId + "");
		redisService.set(ACCOUNT_ID+oldId, newName);
		
		log.info("帐号由："+oldName+"转移到："+newName);
		
		return true;
	}
	
	/**
	 * 更新是否已经持久化标识
	 * @param accountname
	 */
	private void updatePersisted(String accountname) {
		// Only this field is written, so the rest of the hash stays as it was.
		redisService.hset(ACCOUNT_NAME + accountname,"persisted", "true");
	}
	
	/**
	 * 更新玩家渠道号
	 * @param userName  玩家名
	 * @param channel 玩家渠道号
	 */
	@Override
	public void updateChannel(String userName, int channel) {
		// Reading through the public getter also queues the account for persistence. The channel
		// field alone is rewritten, and only when it differs.
		Account account = getAccountByName(userName);
		if(account!=null && account.getChannel()!= channel){
			log.info("帐号："+userName+"渠道号由："+account.getChannel()+" 变更为："+channel);

			redisService.hset(ACCOUNT_NAME + account.getUsername(), "channel",String.valueOf(channel));
		}
	}

	/**
	 * 将账号数据持久化
	 */
	@Override
	public void createPersisted() {

		// Handles each drained name in its own try, so one failure is logged and the loop goes on.
		// A database row found by id gets the Redis copy's login times, name, password, email,
		// status and channel; id, udid and createtime stay as stored. With no row, the account is
		// inserted unless it is already flagged persisted. The flag is set after the first
		// successful write, so a later pass that finds no row does not insert again.
		try {
			log.info("开始持久化 account 数据...");
			long start = System.currentTimeMillis();
			int update = 0;
			int add = 0;
			Set<String> allName = getAllAccountName();
			for (String name : allName) {
				try {
					// Passing false keeps this read from queuing the name again.
					Account account = getAccountByName(name, false);
					if (account == null) {
						System.out.println("开始持久化 account name:" + name + " is not be found");
						continue;
					}
					if (account.getStatus() != 2) {
						// status=2说明该账号登陆过游戏
						continue;
					}
					boolean isPersisted = account.isPersisted();

					Account theAccount = beanService.get(Account.class, account.getId());
					if (theAccount == null) {
						if(!isPersisted){
							beanService.save(account);
							add++;
						}
					} else {
						theAccount.setLoginTimes(account.getLoginTimes());
						theAccount.setUsername(account.getUsername());
						theAccount.setPassword(account.getPassword());
						theAccount.setEmail(account.getEmail());
						theAccount.setStatus(account.getStatus());
						theAccount.setChannel(account.getChannel());					
						beanService.update(theAccount);
						update++;
					}
					if(!isPersisted){
						// 首次持久化，保存成功后才标记
						updatePersisted(name);
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
					log.info("ERROR add:" + add + ",update:" + update, ex);
				}
			}
			long end = System.currentTimeMillis();
			int all = add + update;
			if (all > 0) {
				log.info("持久化" + all + "条数据  add:" + add + ",update:" + update + ",用时:" + (end - start));
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			System.out.println("createPersisted ERROR!");
		}
	}
	
	/**
	 * Copies every database account into Redis without overwriting anything. The hash is written
	 * only when the username key is absent, and the id link only when it is missing. A failing
	 * account is printed and skipped, and i counts every account visited, failures included.
	 */
	@Override
	public void dbToRedis() {
		System.out.println("开始把数据库数据转储到Redis");
		int i = 0;
		try {
			List<Account> accountList = beanService.loadAll(Account.class);
			for (Account account : accountList) {
				try {
					String name = redisService.existKey(ACCOUNT_NAME + account.getUsername()) ? account.getUsername() : null;
					String id = redisService.get(ACCOUNT_ID + account.getId());
					if (name == null || "".equals(name)) {
						log.info(account.getUsername() + " 在redis不存在");
						redisService.hmset(ACCOUNT_NAME + account.getUsername(), accountToMap(account));
					}
					if (id == null) {
						redisService.set(ACCOUNT_ID + account.getId(), account.getUsername());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				i++;
			} 
		} catch (Throwable e ) {
			e.printStackTrace();
		}
		System.out.println("转储完成，一共转储了" + i + "条");
	}

	/**
	 * 统计当前udid创建的角色数
	 * 
	 * @param udid
	 */
	private void setUDIDCount(String udid) {
		// Reads, adds one and writes back. A missing or empty count starts at 0, so the first
		// account for a udid stores 1.
		int count = getUDIDCount(udid);
		
		count = count + 1;
		
		redisService.set(UDID_COUNT + udid, count+"");
		
	}
	
	/**
	 * 获取当前udid创建的角色数
	 * 
	 * @param udid
	 * @return 角色数
	 */
	@Override
	public int getUDIDCount(String udid) {
		String count = redisService.get(UDID_COUNT + udid);

		if (count != null && !"".equals(count)) {
			return Integer.parseInt(count);
		} else {
			return 0;
		}
	}
	
	/**
	 * 用户名和密码注册
	 * 
	 * @param id
	 * @param name
	 * @param password
	 * @param email
	 * @return 用户名未被占用时返回true
	 */
	@Override
	public boolean register(int id, String name, String password, String email) {
		// The id must resolve to an account. The new name must not belong to any account in Redis
		// or the database, this one included, so registering under the current name returns false;
		// unlike update there is no length check. On success the hash moves from the old username
		// to the new one and the name is queued for persistence.
		Account account = getAccountById(id);
		String oldName = account.getUsername();

		if (getAccountByName(name, false)==null) {
			account.setPassword(password);
			account.setUsername(name);
			account.setEmail(email);

			// 先删除旧的key
			redisService.delKeys(ACCOUNT_NAME + oldName);
			log.info("del："+ACCOUNT_NAME + oldName);

			redisService.hmset(ACCOUNT_NAME + account.getUsername(), accountToMap(account));
			redisService.set(ACCOUNT_ID + account.getId(), account.getUsername());

			addToDB(name);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Boolean.valueOf("true") gives true, the same parsing mapToAccount uses for the persisted
	 * field.
	 */
	public static void main(String[] args) {
		String s = "true";
		System.out.println(Boolean.valueOf(s));
	}
}
