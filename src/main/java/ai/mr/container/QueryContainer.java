/*
 * Runs registered mappers on a fixed thread pool. runMappers submits each mapper's myMapping, then
 * waits on the futures in registration order, so the returned list lines up position by position
 * with the mappers. The mapper list is cleared after every run, so mappers must be registered
 * again before the next one. close shuts the pool down.
 */
package ai.mr.container;

import ai.core.AiGlobalCore;
import ai.mr.IContainer;
import ai.mr.IMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 以固定并行度运行 mapper 的容器（每个 mapper 自己取连接）
 */
public class QueryContainer implements IContainer {
	private final ExecutorService executor;
	protected final List<IMapper> mappers = new ArrayList<IMapper>();

	public QueryContainer() {
		// The no-argument form sizes the pool from AiGlobalCore.Location_ThreadNum.
		this(AiGlobalCore.Location_ThreadNum);
	}

	public QueryContainer(int parallelism) {
		executor = Executors.newFixedThreadPool(parallelism);
	}

	@Override
	public void registerMapper(IMapper mapper) {
		mappers.add(mapper);
	}

	@Override
	public void run() {
		runMappers();
	}

	/**
	 * 提交所有 mapper，等待全部完成，按注册顺序返回结果
	 */
	protected List<List<?>> runMappers() {
		List<Future<List<?>>> futures = new ArrayList<Future<List<?>>>();
		for (final IMapper mapper : mappers)
			futures.add(executor.submit(new Callable<List<?>>() {
				@Override
				public List<?> call() {
					return mapper.myMapping();
				}
			}));
		List<List<?>> result = new ArrayList<List<?>>();
		for (Future<List<?>> future : futures) {
			try {
				result.add(future.get());
			} catch (InterruptedException | ExecutionException e) {
				// 失败的 mapper 没有结果
				e.printStackTrace();
				// A null keeps the positions aligned with the mappers; QueryReducer skips it.
				result.add(null);
			}
		}
		mappers.clear();
		return result;
	}

	@Override
	public void close() {
		executor.shutdownNow();
	}
}
