package ai.dao;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * 节点与边的数据：一个属性表
 */
public class AiData {
	private final String type;
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public AiData(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void set(String key, Object value) {
		attributes.put(key, value);
	}

	/**
	 * 不存在时返回 null；数值可按 String 或其他数值类型取出
	 */
	public <T> T get(String key, Class<T> clazz) {
		Object value = attributes.get(key);
		if (value == null || clazz.isInstance(value))
			return clazz.cast(value);
		if (clazz == String.class)
			return clazz.cast(String.valueOf(value));
		if (value instanceof Number || value instanceof String) {
			BigDecimal number = new BigDecimal(value.toString().trim());
			if (clazz == Integer.class)
				return clazz.cast(number.intValue());
			if (clazz == Long.class)
				return clazz.cast(number.longValue());
			if (clazz == Double.class)
				return clazz.cast(number.doubleValue());
			if (clazz == BigInteger.class)
				return clazz.cast(number.toBigInteger());
		}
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

	@Override
	public String toString() {
		return type + attributes;
	}
}
