package ai.mr;

/**
 * 并行运行 mapper 的容器
 */
public interface IContainer extends AutoCloseable {
	void registerMapper(IMapper mapper);

	/**
	 * 运行所有 mapper，全部完成后返回
	 */
	void run();

	@Override
	void close();
}
