/*
 * Maps beans to tables with Spring JDBC. The table name comes from the class's simple name in
 * lower case, reads map columns onto bean properties by name, and writes take values from the
 * bean's getters. Plain and named-parameter statements share one JdbcTemplate and so one
 * DataSource.
 */
package com.privelix.cache.service.impl;

import com.privelix.cache.service.IBeanService;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

/**
 * 数据库存取服务(MariaDB)：只存取表中有的列
 */
public class BeanService implements IBeanService {

	private DataSource dataSource;
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedTemplate;

	public BeanService(DataSource dataSource) {
		this.dataSource = dataSource;
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
	}

	/**
	 * Used by every method, so class Account maps to table account.
	 */
	private String table(Class<?> clazz) {
		return clazz.getSimpleName().toLowerCase();
	}

	public <T> T get(Class<T> clazz, Object id) {
		List<T> list = jdbcTemplate.query("select * from " + table(clazz) + " where id=?",
				new BeanPropertyRowMapper<T>(clazz), id);
		// An id with no row returns null; if several rows match, only the first is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> getList(Class<T> clazz, Map<String, Object> params) {
		// where 1=1 lets each column be joined with and. Example: params {status=1} gives "...
		// where 1=1 and status=:status"; an empty map returns every row.
		StringBuilder sql = new StringBuilder("select * from " + table(clazz) + " where 1=1");
		for (String column : params.keySet()) {
			sql.append(" and ").append(column).append("=:").append(column);
		}
		return namedTemplate.query(sql.toString(), params, new BeanPropertyRowMapper<T>(clazz));
	}

	public <T> List<T> loadAll(Class<T> clazz) {
		return jdbcTemplate.query("select * from " + table(clazz), new BeanPropertyRowMapper<T>(clazz));
	}

	public void save(Object bean) {
		// SimpleJdbcInsert reads the table's column metadata, so bean properties with no matching
		// column are left out of the insert.
		new SimpleJdbcInsert(dataSource).withTableName(table(bean.getClass()))
				.execute(new BeanPropertySqlParameterSource(bean));
	}

	public void update(Object bean) {
		String table = table(bean.getClass());
		StringBuilder sql = new StringBuilder();
		// A where 1=0 query returns no rows but still carries the column names, so the set clause
		// lists every column of the table, each bound to the bean property of the same name.
		for (String column : jdbcTemplate.queryForRowSet("select * from " + table + " where 1=0")
				.getMetaData().getColumnNames()) {
			// The first column opens the statement and later ones are joined by commas, e.g.
			// columns id,name give "update account set id=:id,name=:name".
			sql.append(sql.length() == 0 ? "update " + table + " set " : ",").append(column).append("=:").append(column);
		}
		// The row is chosen by the bean's id property.
		namedTemplate.update(sql + " where id=:id", new BeanPropertySqlParameterSource(bean));
	}
}
