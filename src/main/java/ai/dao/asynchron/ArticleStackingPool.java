/*
 * Article pool on the same table, driven by the stacking transition manager.
 */
package ai.dao.asynchron;

public class ArticleStackingPool extends ArticlePool {

    public ArticleStackingPool(int cacheSize) {
        super("ai_pool_article", cacheSize, 0, new ArticleStackingTransitionManager());
    }
}
