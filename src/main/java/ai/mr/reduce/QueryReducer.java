/*
 * Flattens the mapper result lists into one new list, keeping their given order. An empty input
 * yields an empty list.
 */
package ai.mr.reduce;

import ai.mr.IReducer;

import java.util.ArrayList;
import java.util.List;

/**
 * 依次连接各个 mapper 的结果（null 略过）
 */
public class QueryReducer implements IReducer {
	@Override
	public List<?> reduce(List<List<?>> mapped) {
		List<Object> result = new ArrayList<Object>();
		for (List<?> part : mapped)
			if (part != null)
				result.addAll(part);
		return result;
	}
}
