package ai.dao.asynchron;

/**
 * <h1>SelectedPhrasePool</h1><br>
 */
public class SelectedPhrasePool extends StandardCommonPhrasePool {

	/**
	 * Instantiates a new selected phrase pool.
	 *
	 * @param cacheSize the cache size
	 */
	public SelectedPhrasePool(int cacheSize) {
		// Keyword pool table, driven by its own state transition manager.
		super(cacheSize, "ai_pool_keyword", 0, new SelectedPhrasePoolStateTransitionManager());
	}

}
