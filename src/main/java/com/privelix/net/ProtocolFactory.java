/*
 * Binds each protocol number to a data class and, optionally, a handler instance, by matching
 * simple class names. init must run first: it reads every public field of the given protocol class
 * as an int id. It looks up a data class with the field's name and a handler named after it plus
 * "Handler"; for example a field ServerRegister = 1001 needs a class ServerRegister and may have
 * ServerRegisterHandler. The three static maps are shared by all callers; the lookups return null
 * for anything init did not register.
 */
package com.privelix.net;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;

/**
 * 协议工厂：协议号 与 数据类、处理器的对应关系。
 * 协议类中每个常量名即数据类的类名，处理器类名为 数据类名 + "Handler"。
 */
public class ProtocolFactory {

	private static Logger log = Logger.getLogger(ProtocolFactory.class);
	private static Map<Integer, Class<?>> beanMap = new ConcurrentHashMap<Integer, Class<?>>();
	private static Map<Class<?>, Integer> idMap = new ConcurrentHashMap<Class<?>, Integer>();
	private static Map<Integer, IHandler<Object>> handlerMap = new ConcurrentHashMap<Integer, IHandler<Object>>();

	@SuppressWarnings("unchecked")
	public static void init(Class<?> protocol, String dataPackage, String handlerPackage) {
		try {
			Map<String, Class<?>> beans = scan(dataPackage);
			Map<String, Class<?>> handlers = scan(handlerPackage);
			// getFields also returns inherited public fields, and getInt(null) works only on
			// static int fields; any other field throws, which ends init with
			// IllegalStateException.
			for (Field field : protocol.getFields()) {
				int id = field.getInt(null);
				Class<?> bean = beans.get(field.getName());
				if (bean == null) {
					log.warn("协议 " + field.getName() + " 没有数据类");
					continue;
				}
				beanMap.put(id, bean);
				idMap.put(bean, id);
				Class<?> handler = handlers.get(field.getName() + "Handler");
				if (handler != null) {
					// One handler instance is made per id through a no-arg constructor and reused
					// for every message; the cast is unchecked, so a class that does not implement
					// IHandler fails only when it is used.
					handlerMap.put(id, (IHandler<Object>) handler.getDeclaredConstructor().newInstance());
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("ProtocolFactory init failed!", e);
		}
	}

	/** 包及其子包下的类，按类名 */
	private static Map<String, Class<?>> scan(String pkg) throws Exception {
		Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
		MetadataReaderFactory readers = new SimpleMetadataReaderFactory();
		for (Resource resource : new PathMatchingResourcePatternResolver()
				.getResources("classpath*:" + pkg.replace('.', '/') + "/**/*.class")) {
			// Classes are keyed by simple name only, so two classes with the same name in
			// different subpackages overwrite each other and the one scanned last wins.
			Class<?> c = Class.forName(readers.getMetadataReader(resource).getClassMetadata().getClassName());
			classes.put(c.getSimpleName(), c);
		}
		return classes;
	}

	public static Class<?> getBeanClass(int id) {
		return beanMap.get(id);
	}

	/** 数据类的协议号，未知时为null */
	public static Integer getProtocolId(Class<?> bean) {
		return idMap.get(bean);
	}

	public static IHandler<Object> getHandler(Class<?> bean) {
		Integer id = idMap.get(bean);
		return id == null ? null : handlerMap.get(id);
	}
}
