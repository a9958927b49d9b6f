/*
 * Thin wrapper over a Jedis pool. Each method borrows a connection, runs one Redis command, and
 * returns the connection when try-with-resources closes it. The pool is the only state, so
 * concurrent callers each use their own connection. getTableID draws per-class ids from Redis
 * counters.
 */
package com.privelix.redis.service.impl;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis访问服务
 */
public class RedisService {

	private static Logger log = Logger.getLogger(RedisService.class);
	// 表ID计数器
	private static final String TABLE_ID = "TABLE:ID:";

	private JedisPool pool;

	public RedisService(String host, int port) {
		// Uses default JedisPoolConfig settings for the given host and port.
		pool = new JedisPool(new JedisPoolConfig(), host, port);
	}

	public String get(String key) {
		try (Jedis jedis = pool.getResource()) {
			// Returns null when the key is absent.
			return jedis.get(key);
		}
	}

	public void set(String key, String value) {
		try (Jedis jedis = pool.getResource()) {
			jedis.set(key, value);
		}
	}

	public void expire(String key, int seconds) {
		try (Jedis jedis = pool.getResource()) {
			jedis.expire(key, seconds);
		}
	}

	public boolean existKey(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.exists(key);
		}
	}

	public void delKey(String key) {
		// Delegates to the varargs form with a single key.
		delKeys(key);
	}

	public void delKeys(String... keys) {
		try (Jedis jedis = pool.getResource()) {
			jedis.del(keys);
		}
	}

	public Map<String, String> hgetAll(String key) {
		try (Jedis jedis = pool.getResource()) {
			// An absent key gives an empty map.
			return jedis.hgetAll(key);
		}
	}

	public void hmset(String key, Map<String, String> hash) {
		try (Jedis jedis = pool.getResource()) {
			jedis.hmset(key, hash);
		}
	}

	public void hset(String key, String field, String value) {
		try (Jedis jedis = pool.getResource()) {
			jedis.hset(key, field, value);
		}
	}

	public void sadd(String key, String... members) {
		try (Jedis jedis = pool.getResource()) {
			jedis.sadd(key, members);
		}
	}

	public Set<String> smembers(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.smembers(key);
		}
	}

	public void zadd(String key, double score, String member) {
		try (Jedis jedis = pool.getResource()) {
			jedis.zadd(key, score, member);
		}
	}

	public void zadd(String key, Map<String, Double> scoreMembers) {
		try (Jedis jedis = pool.getResource()) {
			jedis.zadd(key, scoreMembers);
		}
	}

	/** 排名，从0开始，不在集合中时为null */
	public Long zrank(String key, String member) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.zrank(key, member);
		}
	}

	/**
	 * Both score bounds are inclusive.
	 */
	public long zcount(String key, double min, double max) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.zcount(key, min, max);
		}
	}

	/**
	 * start and end are inclusive ranks and may be negative to count from the end, so 0 and -1
	 * return all members in ascending score order.
	 */
	public Set<String> zrange(String key, long start, long end) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.zrange(key, start, end);
		}
	}

	public Set<String> zrangeByScore(String key, double min, double max) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.zrangeByScore(key, min, max);
		}
	}

	public long zrem(String key, String member) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.zrem(key, member);
		}
	}

	/** 表的下一个ID，取不到时为0 */
	public int getTableID(Class<?> clazz) {
		try (Jedis jedis = pool.getResource()) {
			// INCR treats a missing key as 0 before incrementing, so the first id for a class is
			// 1; the long result is narrowed to int.
			return jedis.incr(TABLE_ID + clazz.getSimpleName()).intValue();
		} catch (Exception e) {
			log.error("getTableID failed", e);
			// Any failure, such as an unreachable server, is logged and gives 0, so callers can
			// treat 0 as no id.
			return 0;
		}
	}
}
