package ai.dao.asynchron;

/**
 * Common phrase pool backed by the
 * sentence pool table, using a
 * {@link StructPoolTransitionManager}.
 */
public class StructureSentencePool extends StandardCommonPhrasePool {

	/**
	 * Each pool gets its own transition manager instance.
	 */
	public StructureSentencePool(int cacheSize) {
		super(cacheSize, "ai_pool_sentence", 0, new StructPoolTransitionManager());
	}

}
