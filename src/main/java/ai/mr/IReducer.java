package ai.mr;

import java.util.List;

/**
 * 归并环节：把各个 mapper 的结果合成一个
 */
public interface IReducer {
	List<?> reduce(List<List<?>> mapped);
}
