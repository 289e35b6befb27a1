package ai.dao.asynchron;

public class AutomaticNodeGenerationPool extends StandardCommonPhrasePool {
    public AutomaticNodeGenerationPool(int cacheSize) {
        // Keyword pool on ai_pool_keyword with baseline 0 and automatic node transitions.
        super(cacheSize, "ai_pool_keyword", 0, new AutomaticNodeStateTransitionManager());
    }

}
