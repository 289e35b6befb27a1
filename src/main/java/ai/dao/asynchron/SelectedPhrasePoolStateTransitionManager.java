/*
 * Configures the inherited transition tables at construction by passing the POOL_SELECTED_FIRST
 * flag and the POOL_STATE_MAX bound to fillTables.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalCore;

/**
 * ai_pool_keyword 第一阶段候选：迁移 state → state | POOL_SELECTED_FIRST
 */
public class SelectedPhrasePoolStateTransitionManager extends DefaultStateTransitionManager {

	public SelectedPhrasePoolStateTransitionManager() {
		fillTables(AiGlobalCore.POOL_SELECTED_FIRST, POOL_STATE_MAX);
	}
}
