/*
 * Turns a JSON object string into a HashMap of its top-level keys.
 */
package com.privelix.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * JSON工具
 */
public class JsonUtil {

	/** JSON对象转Map，整数一律为Long */
	public static Map<String, Object> parseMap(String json) {
		Map<String, Object> map = new HashMap<String, Object>();
		JSONObject object = JSONObject.fromObject(json);
		for (Iterator<?> keys = object.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			Object value = object.get(key);
			// Only Integer values are widened, e.g. {"a":5} gives a=5L; strings, nested objects
			// and arrays are stored as json-lib returns them.
			if (value instanceof Integer) {
				value = ((Integer) value).longValue();
			}
			map.put(key, value);
		}
		return map;
	}
}
