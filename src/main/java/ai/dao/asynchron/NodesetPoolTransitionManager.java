/*
 * Configures the inherited transition tables at construction by passing the POOL_PROCESSED_THIRD
 * flag and the POOL_STATE_MAX bound to fillTables.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalCore;

/**
 * ai_pool_sentence 第三阶段（节点集）：迁移 state → state | POOL_PROCESSED_THIRD
 */
public class NodesetPoolTransitionManager extends DefaultStateTransitionManager {

	public NodesetPoolTransitionManager() {
		fillTables(AiGlobalCore.POOL_PROCESSED_THIRD, POOL_STATE_MAX);
	}
}
