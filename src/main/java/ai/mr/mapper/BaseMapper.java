/*
 * Shared IMapper state: it holds the parameter map by reference and an int priority that defaults
 * to 0. Subclasses supply myMapping and read their parameters through getParameters.
 */
package ai.mr.mapper;

import ai.mr.IMapper;

import java.util.Map;

public abstract class BaseMapper implements IMapper {
	private Map<String, Object> parameters;
	private int priority;

	@Override
	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	@Override
	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public int getPriority() {
		return priority;
	}
}
