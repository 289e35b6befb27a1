package ai.mr;

import java.util.List;

/**
 * 带归并环节的容器：Init() 之后 running() 运行所有 mapper 并返回归并的结果
 */
public interface IRContainer extends IContainer {
	void registerReducer(IReducer reducer);

	IRContainer Init();

	List<?> running();
}
