/*
 * Configures the inherited transition tables at construction by passing the POOL_SELECTED_SEC flag
 * and the POOL_STATE_MAX bound to fillTables.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalCore;

/**
 * ai_pool_keyword 第二阶段候选：迁移 state → state | POOL_SELECTED_SEC
 */
public class AutomaticNodeStateTransitionManager extends DefaultStateTransitionManager {

	public AutomaticNodeStateTransitionManager() {
		fillTables(AiGlobalCore.POOL_SELECTED_SEC, POOL_STATE_MAX);
	}
}
