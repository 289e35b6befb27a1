/*
 * QueryContainer with a reduce step: running executes all registered mappers and hands their
 * per-mapper results to the reducer, which concatenates them through QueryReducer unless another
 * reducer is registered. Init only returns this.
 */
package ai.mr.container;

import ai.mr.IRContainer;
import ai.mr.IReducer;
import ai.mr.reduce.QueryReducer;

import java.util.List;

/**
 * 数据清理容器：并行运行 mapper，再由 reducer 归并
 */
public class DataCleanContainer extends QueryContainer implements IRContainer {
	private IReducer reducer = new QueryReducer();

	public DataCleanContainer(int parallelism) {
		super(parallelism);
	}

	@Override
	public void registerReducer(IReducer reducer) {
		this.reducer = reducer;
	}

	@Override
	public IRContainer Init() {
		return this;
	}

	@Override
	public List<?> running() {
		return reducer.reduce(runMappers());
	}
}
