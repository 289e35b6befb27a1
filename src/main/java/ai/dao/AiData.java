/*
 * Holds a node's or edge's data as a string-keyed attribute map: set stores values, get reads them
 * with light type conversion, and setAttributes merges another map in. The constructor's type
 * argument is not stored.
 */
package ai.dao;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 节点与边的数据：一个属性表
 */
public class AiData {
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * @param type node 或 edge
	 */
	public AiData(String type) {
	}

	public void set(String key, Object value) {
		attributes.put(key, value);
	}

	/**
	 * 不存在时返回 null；数值可按 String 取出，文本可按 Integer 取出
	 */
	public <T> T get(String key, Class<T> clazz) {
		Object value = attributes.get(key);
		if (value == null || clazz.isInstance(value))
			return clazz.cast(value);
		if (clazz == String.class)
			return clazz.cast(String.valueOf(value));
		if (clazz == Integer.class)
			return clazz.cast(new BigDecimal(value.toString().trim()).intValue());
		return clazz.cast(value);
	}

	/**
	 * 返回属性表本身
	 */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * 合并属性
	 */
	public void setAttributes(Map<String, Object> attrs) {
		if (attrs != null)
			attributes.putAll(attrs);
	}
}
