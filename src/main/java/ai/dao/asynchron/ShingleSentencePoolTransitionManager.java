/*
 * Configures the inherited transition tables at construction by passing the POOL_PROCESSED_FIRST
 * flag and the POOL_STATE_MAX bound to fillTables.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalCore;

/**
 * ai_pool_sentence 第一阶段（shingle）：迁移 state → state | POOL_PROCESSED_FIRST
 */
public class ShingleSentencePoolTransitionManager extends DefaultStateTransitionManager {

	public ShingleSentencePoolTransitionManager() {
		fillTables(AiGlobalCore.POOL_PROCESSED_FIRST, POOL_STATE_MAX);
	}
}
