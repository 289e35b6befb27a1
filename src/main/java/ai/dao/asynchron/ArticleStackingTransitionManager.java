/*
 * Configures the inherited transition tables at construction by passing the POOL_PROCESSED_SEC
 * flag and the POOL_STATE_MAX bound to fillTables.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalCore;

/**
 * ai_pool_article 堆叠阶段：迁移 state → state | POOL_PROCESSED_SEC
 */
public class ArticleStackingTransitionManager extends DefaultStateTransitionManager {

	public ArticleStackingTransitionManager() {
		fillTables(AiGlobalCore.POOL_PROCESSED_SEC, POOL_STATE_MAX);
	}
}
