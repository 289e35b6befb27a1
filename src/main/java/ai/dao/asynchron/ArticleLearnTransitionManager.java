/*
 * Configures the inherited transition tables once, at construction, by passing the
 * POOL_PROCESSED_FIRST flag and the POOL_STATE_MAX bound to fillTables.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalCore;

/**
 * ai_pool_article 学习阶段：迁移 state → state | POOL_PROCESSED_FIRST
 */
public class ArticleLearnTransitionManager extends DefaultStateTransitionManager {

	public ArticleLearnTransitionManager() {
		fillTables(AiGlobalCore.POOL_PROCESSED_FIRST, POOL_STATE_MAX);
	}
}
