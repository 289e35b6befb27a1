package ai.dao.asynchron;

/**
 * <h1>ShingleSentencePool</h1><br>
 */
public class ShingleSentencePool extends StandardCommonPhrasePool {

	/**
	 * Instantiates a new shingle sentence pool.
	 *
	 * @param cacheSize the cache size
	 */
	public ShingleSentencePool(int cacheSize) {
		// Shares the ai_pool_sentence table with NodesetSentencePool but uses a different
		// transition manager.
		super(cacheSize, "ai_pool_sentence", 0, new ShingleSentencePoolTransitionManager());
	}

}
