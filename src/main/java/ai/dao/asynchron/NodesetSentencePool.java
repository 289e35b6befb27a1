package ai.dao.asynchron;

/**
 * <h1>NodesetSentencePool.java</h1><br>
 */
public class NodesetSentencePool extends StandardCommonPhrasePool {

	/**
	 * Instantiates a new nodeset sentence pool.
	 *
	 * @param cacheSize the cache size
	 */
	public NodesetSentencePool(int cacheSize) {
		// Shares the ai_pool_sentence table with ShingleSentencePool but uses a different
		// transition manager.
		super(cacheSize, "ai_pool_sentence", 0, new NodesetPoolTransitionManager());
	}

}
