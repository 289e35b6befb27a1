package ai.dao.asynchron;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * <h1>SelectedPhraseFrequencyTable</h1><br>
 */
public class SelectedPhraseFrequencyTable extends StandardDBFrequencyTable {

	/** The Constant TABLE_NAME. */
	private static final String TABLE_NAME ="ai_temp_frequency_phrase";
	
	/** The Constant SHORT_INDEX. */
	private static final String SHORT_INDEX ="ai_temp_freq_shortindex_phrase";
	
	/** The Constant LONG_INDEX. */
	private static final String LONG_INDEX ="ai_temp_freq_longindex_phrase";
	
	/** The Constant SSHORT_INDEX_LENGTH. */
	private static final int SSHORT_INDEX_LENGTH = 128;
	
	/** The scache. */
	private static Map<String, Double> scache;
	
	/** The cache sum. */
	private static Double[] scacheSum = new Double[1];
		
	
	/**
	 * Instantiates a new selected phrase frequency table.
	 *
	 * @param cacheSize the cache size
	 */
	public SelectedPhraseFrequencyTable(int cacheSize) {
		super(cacheSize, SHORT_INDEX, LONG_INDEX, TABLE_NAME);
		// Replaces the inherited SHORT_INDEX_LENGTH after the super constructor has run.
		SHORT_INDEX_LENGTH = SSHORT_INDEX_LENGTH;
		// The cache and sum are static, created once and shared by every instance. The one-element
		// array lets instances share a mutable total. Weak keys may drop unreferenced entries.
		if (scache == null) {
			scache = Collections.synchronizedMap(new WeakHashMap<String, Double>());
			scacheSum[0] = 0.0;
		}
		this.cache = scache;
		this.cacheSum = scacheSum;
	}	
}
