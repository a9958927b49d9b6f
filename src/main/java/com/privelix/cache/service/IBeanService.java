/*
 * Declares generic bean persistence by class: read one row by id, rows matching column values, or
 * every row, and insert or update a bean.
 */
package com.privelix.cache.service;

import java.util.List;
import java.util.Map;

/**
 * 数据库存取服务：数据类对应同名(小写)的表，属性对应列
 */
public interface IBeanService {

	public <T> T get(Class<T> clazz, Object id);

	/** 按列值查询 */
	public <T> List<T> getList(Class<T> clazz, Map<String, Object> params);

	public <T> List<T> loadAll(Class<T> clazz);

	public void save(Object bean);

	public void update(Object bean);
}
