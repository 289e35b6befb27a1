/*
 * String helpers for building SQL. joinSQLInStr joins values by their toString with commas, so [3,
 * 7, 9] gives 3,7,9. getNullString maps null to an empty string.
 */
package ai.utils;

import java.util.Arrays;
import java.util.Collection;

public class StrUtil {
	/**
	 * 将集合中的值以逗号连接，用于 SQL 的 IN (%s)，空集合返回 ""
	 */
	public static String joinSQLInStr(Collection<?> values) {
		StringBuilder sb = new StringBuilder();
		String separator = "";
		for (Object value : values) {
			sb.append(separator).append(value);
			separator = ",";
		}
		return sb.toString();
	}

	public static String joinSQLInStr(String[] values) {
		return joinSQLInStr(Arrays.asList(values));
	}

	public static String getNullString(String value) {
		return value == null ? "" : value;
	}
}
