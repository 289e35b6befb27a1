/*
 * Contract for one unit of work that a container runs; myMapping produces that unit's result list.
 */
package ai.mr;

import java.util.List;
import java.util.Map;

/**
 * 映射环节：按参数完成一部分工作，返回其结果
 */
public interface IMapper {
	void setParameters(Map<String, Object> parameters);

	List<?> myMapping();

	void setPriority(int priority);

	int getPriority();
}
