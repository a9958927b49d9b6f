/*
 * Keeps serverinfo.xml loaded in memory and serves typed reads and edits of its server, channel
 * and bulletin nodes and its flat value lists. Each edit that finds its target writes the whole
 * file back and then asks the server list service to rebuild its list. Public methods lock on the
 * instance, directly or through the synchronized helpers they call. The locked-device list is the
 * exception: it is a snapshot that only loadLockDeviceListSource refreshes, so edits to that node
 * are not seen by isLockDevice until it runs again.
 */
package com.privelix.server.service;

import com.privelix.server.bean.ChannelInfoBean;
import com.privelix.server.bean.ServerInfoBean;
import com.privelix.server.service.factory.IpManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;

import net.sf.json.JSONArray;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.log4j.Logger;

/**
 * 配置服务(serverinfo.xml)：服务器、渠道、公告、测试用户、审核版本、HTTP白名单、封禁设备。
 * 修改即存回文件。
 */
public class ConfigService
{
	private static Logger log = Logger.getLogger(ConfigService.class);
	// 公告起止时间的格式
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Milliseconds in one day, used by toTime.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private XMLConfiguration config;
	/**
	 * Starts empty, so isLockDevice answers false until loadLockDeviceListSource has run.
	 */
	private Set<String> lockDeviceSet = new HashSet<String>();

	public ConfigService() throws ConfigurationException
	{
		config = new XMLConfiguration()
		{
			// 保留文件原有的缩进，不再另加
			@Override
			protected Transformer createTransformer() throws TransformerException
			{
				Transformer transformer = super.createTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "no");
				return transformer;
			}
		};
		// Commons Configuration splits values on commas by default; turning this off keeps values
		// such as a comma-separated channel list "1,5" as one string.
		config.setDelimiterParsingDisabled(true);
		config.setEncoding("UTF-8");
		config.setURL(Thread.currentThread().getContextClassLoader().getResource("serverinfo.xml"));
		config.load();
	}

	/** 存回文件并更新服务器列表 */
	private void save()
	{
		try
		{
			config.save();
		}
		catch (ConfigurationException e)
		{
			log.error("serverinfo.xml save failed", e);
		}
		// Runs even when the save failed, because the in-memory configuration has already changed
		// and the list must match it.
		ServiceManager.getManager().getServerListService().updateServerList();
	}

	/** 节点(server、channel)中指定id的序号，没有时按create新建或返回-1 */
	private int indexOf(String node, Object id, boolean create)
	{
		// Ids are compared as trimmed strings, so an Integer 5 or a String " 5" both match a
		// stored "5".
		List<Object> ids = config.getList(node + ".id");
		for (int i = 0; i < ids.size(); i++)
		{
			if (ids.get(i).toString().trim().equals(String.valueOf(id).trim()))
			{
				return i;
			}
		}
		if (!create)
		{
			return -1;
		}
		// The (-1) index appends a new element, so getMaxIndex then returns its position; with
		// three servers at indexes 0 to 2 the new one gets 3.
		config.addProperty(node + "(-1).id", String.valueOf(id));
		return config.getMaxIndex(node);
	}

	private void set(String node, int index, String field, Object value)
	{
		// Values are stored as text, so long times from toTime are written as decimal digits.
		config.setProperty(node + "(" + index + ")." + field, value == null ? null : value.toString());
	}

	private static long num(HierarchicalConfiguration c, String key)
	{
		// A missing or blank value reads as 0; any other non-numeric text throws
		// NumberFormatException.
		String value = c.getString(key, "").trim();
		return value.length() == 0 ? 0 : Long.parseLong(value);
	}

	/** day天后的时间，未设置时为0 */
	private static long toTime(String day)
	{
		if (day == null || day.trim().length() == 0)
		{
			return 0;
		}
		// The int day count is multiplied by a long, so the product cannot overflow int: day "2"
		// gives now plus 172800000 ms. A negative count gives a time in the past.
		return System.currentTimeMillis() + Integer.parseInt(day.trim()) * DAY;
	}

	// ---------------- 服务器 ----------------

	public synchronized List<Integer> getAllServer()
	{
		List<Integer> list = new ArrayList<Integer>();
		for (Object id : config.getList("server.id"))
		{
			// A server id that is not an integer throws NumberFormatException here.
			list.add(Integer.valueOf(id.toString().trim()));
		}
		return list;
	}

	public synchronized boolean existServer(Integer id)
	{
		return indexOf("server", id, false) >= 0;
	}

	public synchronized ServerInfoBean getServerInfo(Integer id)
	{
		int index = indexOf("server", id, false);
		if (index < 0)
		{
			return null;
		}
		HierarchicalConfiguration s = config.configurationAt("server(" + index + ")");
		ServerInfoBean bean = new ServerInfoBean();
		bean.setId(id);
		bean.setName(s.getString("name", ""));
		bean.setStatus((int) num(s, "status"));
		bean.setStatustime(num(s, "statustime"));
		bean.setTips(s.getString("tips", ""));
		bean.setTipstime(num(s, "tipstime"));
		bean.setBulletin(s.getString("bulletin", ""));
		bean.setRandom((int) num(s, "random"));
		bean.setGroupid(s.getString("groupid", ""));
		bean.setGroupname(s.getString("groupname", ""));
		bean.setVersion(s.getString("version", ""));
		bean.setChannel(s.getString("channel", ""));
		return bean;
	}

	public synchronized void updateServerInfo(String id, String field, String value)
	{
		int index = indexOf("server", id, false);
		if (index >= 0)
		{
			set("server", index, field, value);
			save();
		}
	}

	/** 同时设置day天后到期：tips对应tipstime，status对应statustime */
	public synchronized void updateServerInfo(String id, String field, String value, String day)
	{
		int index = indexOf("server", id, false);
		if (index >= 0)
		{
			set("server", index, field, value);
			set("server", index, field + "time", toTime(day));
			save();
		}
	}

	public void updateServerRate(String id, String value)
	{
		updateServerInfo(id, "random", value);
	}

	public synchronized void addServerInfo(String id, String name, String tips, String status, String bulletin,
			String rate, String tipsday, String statusday, String groupname, String groupid, String version,
			String channel)
	{
		// The id is parsed first, so " 061" is stored as "61"; for an existing id create returns
		// its index and every field is overwritten in place.
		int index = indexOf("server", Integer.valueOf(id.trim()), true);
		set("server", index, "name", name);
		set("server", index, "tips", tips);
		set("server", index, "tipstime", toTime(tipsday));
		set("server", index, "status", status);
		set("server", index, "statustime", toTime(statusday));
		set("server", index, "bulletin", bulletin);
		set("server", index, "random", rate);
		set("server", index, "groupname", groupname);
		set("server", index, "groupid", groupid);
		set("server", index, "version", version);
		set("server", index, "channel", channel);
		save();
	}

	public synchronized void removeServer(String id)
	{
		int index = indexOf("server", id, false);
		if (index >= 0)
		{
			// Removing a node shifts the index of each later server down by one.
			config.clearTree("server(" + index + ")");
			save();
		}
	}

	public synchronized void addServerGroup(String id, String groupname, String groupid)
	{
		int index = indexOf("server", id, false);
		if (index >= 0)
		{
			set("server", index, "groupname", groupname);
			set("server", index, "groupid", groupid);
			save();
		}
	}

	/** 重命名分组中所有服务器的分组名 */
	public synchronized void renameServerGroup(String groupname, String groupid)
	{
		for (int i = 0; i <= config.getMaxIndex("server"); i++)
		{
			// The group id is compared exactly, without trimming, and the file is saved even when
			// no server matched.
			if (String.valueOf(groupid).equals(config.getString("server(" + i + ").groupid")))
			{
				set("server", i, "groupname", groupname);
			}
		}
		save();
	}

	// ---------------- 渠道 ----------------

	private ChannelInfoBean getChannelInfoAt(int index)
	{
		HierarchicalConfiguration c = config.configurationAt("channel(" + index + ")");
		ChannelInfoBean bean = new ChannelInfoBean();
		bean.setId((int) num(c, "id"));
		bean.setVersion(c.getString("version", ""));
		bean.setReview(c.getString("review", ""));
		bean.setUpdate(c.getString("update", ""));
		// The channel counts as open only when its trimmed status is exactly "1"; a blank status
		// reads as closed.
		bean.setState("1".equals(c.getString("status", "").trim()));
		return bean;
	}

	public synchronized List<ChannelInfoBean> getChannelInfos()
	{
		List<ChannelInfoBean> list = new ArrayList<ChannelInfoBean>();
		for (int i = 0; i <= config.getMaxIndex("channel"); i++)
		{
			list.add(getChannelInfoAt(i));
		}
		return list;
	}

	public synchronized ChannelInfoBean getChannelInfo(int id)
	{
		int index = indexOf("channel", id, false);
		return index < 0 ? null : getChannelInfoAt(index);
	}

	/** 默认渠道：渠道0 */
	public ChannelInfoBean getDefaultChannelInfo()
	{
		// Returns null when no channel 0 is configured.
		return getChannelInfo(0);
	}

	public synchronized void updateChannelInfo(String id, String field, String value)
	{
		int index = indexOf("channel", id, false);
		if (index >= 0)
		{
			set("channel", index, field, value);
			save();
		}
	}

	/** 1允许连接，0关闭 */
	public void updateChannelStatus(String id, String value)
	{
		updateChannelInfo(id, "status", value);
	}

	public synchronized void addChannelInfo(String id, String version, String review, String update, String status)
	{
		int index = indexOf("channel", Integer.valueOf(id.trim()), true);
		set("channel", index, "version", version);
		set("channel", index, "review", review);
		set("channel", index, "update", update);
		set("channel", index, "status", status);
		save();
	}

	public synchronized void removeChannel(String id)
	{
		int index = indexOf("channel", id, false);
		if (index >= 0)
		{
			config.clearTree("channel(" + index + ")");
			save();
		}
	}

	// ---------------- 公告 ----------------

	private Map<String, Object> getBulletinAt(int index)
	{
		HierarchicalConfiguration b = config.configurationAt("bulletin(" + index + ")");
		Map<String, Object> bulletin = new HashMap<String, Object>();
		// The index is the bulletin's current position, used by updateBulletin and removeBulletin,
		// and it shifts after a removal.
		bulletin.put("index", index);
		for (String field : new String[] { "title", "content", "channel", "version", "startDate", "endDate" })
		{
			bulletin.put(field, b.getString(field, ""));
		}
		return bulletin;
	}

	/** 所有公告 */
	public synchronized String getBulletin()
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i <= config.getMaxIndex("bulletin"); i++)
		{
			list.add(getBulletinAt(i));
		}
		return JSONArray.fromObject(list).toString();
	}

	/** 对该渠道、版本当前有效的公告 */
	public synchronized List<Map<String, Object>> getBulletins(String channel, String version)
	{
		String now = new SimpleDateFormat(DATE_FORMAT).format(new Date());
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i <= config.getMaxIndex("bulletin"); i++)
		{
			Map<String, Object> b = getBulletinAt(i);
			String start = (String) b.get("startDate");
			String end = (String) b.get("endDate");
			Set<String> channels = ServerInfoBean.toSet((String) b.get("channel"));
			Set<String> versions = ServerInfoBean.toSet((String) b.get("version"));
			// Dates in DATE_FORMAT are zero-padded, so string order equals time order; a blank
			// start or end leaves that side open, and an empty channel or version set admits all.
			// Example: endDate "2000-01-01 00:00:00" compares below now, so that bulletin is
			// dropped.
			if ((start.length() == 0 || start.compareTo(now) <= 0) && (end.length() == 0 || end.compareTo(now) >= 0)
					&& (channels.isEmpty() || channels.contains(channel))
					&& (versions.isEmpty() || versions.contains(version)))
			{
				Map<String, Object> bulletin = new HashMap<String, Object>();
				bulletin.put("title", b.get("title"));
				bulletin.put("content", b.get("content"));
				list.add(bulletin);
			}
		}
		return list;
	}

	/** 修改公告，序号超出时新增 */
	public synchronized void updateBulletin(String index, String title, String content, String channel,
			String version, String startDate, String endDate)
	{
		int i = Integer.parseInt(index.trim());
		// Any index outside 0..max appends a new bulletin; with two bulletins, index "99" creates
		// one at index 2. Non-numeric text throws NumberFormatException.
		if (i < 0 || i > config.getMaxIndex("bulletin"))
		{
			config.addProperty("bulletin(-1).title", title);
			i = config.getMaxIndex("bulletin");
		}
		set("bulletin", i, "title", title);
		set("bulletin", i, "content", content);
		set("bulletin", i, "channel", channel);
		set("bulletin", i, "version", version);
		set("bulletin", i, "startDate", startDate);
		set("bulletin", i, "endDate", endDate);
		save();
	}

	public synchronized void removeBulletin(String index)
	{
		int i = Integer.parseInt(index.trim());
		// An out-of-range index is ignored and nothing is saved.
		if (i >= 0 && i <= config.getMaxIndex("bulletin"))
		{
			config.clearTree("bulletin(" + i + ")");
			save();
		}
	}

	// ---------------- 名单 ----------------

	private synchronized Set<String> getSet(String key)
	{
		Set<String> set = new HashSet<String>();
		for (Object value : config.getList(key))
		{
			// Entries are trimmed and duplicates collapse, so membership tests ignore surrounding
			// spaces in the file.
			set.add(value.toString().trim());
		}
		return set;
	}

	private synchronized void addToSet(String key, String value)
	{
		if (!getSet(key).contains(value))
		{
			// The value is compared with the trimmed entries but is stored without trimming.
			config.addProperty(key, value);
			save();
		}
	}

	private synchronized void removeFromSet(String key, String value)
	{
		Set<String> set = getSet(key);
		if (set.remove(value))
		{
			// The key is cleared and rebuilt from the remaining set, which drops every duplicate
			// of the value and can reorder the entries, since a HashSet has no fixed order.
			config.clearProperty(key);
			for (String s : set)
			{
				config.addProperty(key, s);
			}
			save();
		}
	}

	public boolean isTestUser(String value)
	{
		return getSet("testuser").contains(value);
	}

	public Set<String> getTestUserSet()
	{
		return getSet("testuser");
	}

	public void addTestUser(String value)
	{
		addToSet("testuser", value);
	}

	public void removeTestUser(String value)
	{
		removeFromSet("testuser", value);
	}

	public boolean isAuditVersion(String version)
	{
		return getSet("auditversion").contains(version);
	}

	public Set<String> getAuditVersionSet()
	{
		return getSet("auditversion");
	}

	public void addAuditversion(String value)
	{
		addToSet("auditversion", value);
	}

	public void removeAuditversion(String value)
	{
		removeFromSet("auditversion", value);
	}

	/** 请求来自HTTP白名单中的地址 */
	public boolean existHttpwhitelist(HttpServletRequest request)
	{
		// The client address from IpManager must equal a listed entry exactly.
		return getSet("httpwhitelist").contains(getIpAddr(request));
	}

	public Set<String> getHttpwhitelist()
	{
		return getSet("httpwhitelist");
	}

	public void addWhitelist(String value)
	{
		addToSet("httpwhitelist", value);
	}

	public void removeWhitelist(String value)
	{
		removeFromSet("httpwhitelist", value);
	}

	/** 加载封禁设备名单 */
	public void loadLockDeviceListSource()
	{
		// The field is replaced with a new set rather than modified, so readers keep a whole old
		// or whole new list.
		lockDeviceSet = getSet("lockdevice");
		log.info("封禁设备数:" + lockDeviceSet.size());
	}

	public boolean isLockDevice(String udid)
	{
		return lockDeviceSet.contains(udid);
	}

	public String getIpAddr(HttpServletRequest request)
	{
		return IpManager.getInstance().getIpAddr(request);
	}
}
