/*
 * Points the inherited frequency-table logic at structure-specific frequency, short-index and
 * long-index tables, with a short-index length of 200.
 */
package ai.dao.asynchron;

import ai.dao.IConn;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * {@link StructureFrequencyTable} counts
 * sentence structures in its own frequency
 * and index tables, sharing one static
 * cache between all instances.
 */
public class StructureFrequencyTable extends StandardDBFrequencyTable {

	private static final String TABLE_NAME = "ai_temp_frequency_struct";

	private static final String SHORT_INDEX = "ai_temp_freq_shortindex_struct";

	private static final String LONG_INDEX = "ai_temp_freq_longindex_struct";

	private static final int SSHORT_INDEX_LENGTH = 200;

	private static Map<String, Double> scache;

	private static Double[] scacheSum = new Double[1];

	public StructureFrequencyTable(int cacheSize) {
		super(cacheSize, SHORT_INDEX, LONG_INDEX, TABLE_NAME);
		SHORT_INDEX_LENGTH = StructureFrequencyTable.SSHORT_INDEX_LENGTH;
		// Only the first construction creates the map and zeroes the one-element sum array. Later
		// instances reuse both, so a size passed to super does not govern this cache.
		if (scache == null) {
			scache = Collections.synchronizedMap(new WeakHashMap<String, Double>());
			scacheSum[0] = 0.;
		}
		cache = scache;
		cacheSum = scacheSum;
	}
	
	/**
	 * Removes index entries before frequency rows for the kid, both on the caller's connection.
	 */
	public void deleteStructIndex(long kid, IConn conn) throws SQLException {
		deleteIndexWord(kid, conn);
		deleteFrequency(kid, conn);
	}
}
