/*
 * Contract for numeric counts keyed by feature string, with single and batch lookups, saves,
 * increments, word replacement, table synchronisation and a full-text check.
 */
package ai.dao.asynchron;

import java.util.Collection;
import java.util.Map;

public interface FrequencyTable<T extends Number> {

	T getFrequency(String feat);

	Map<String, T> getFrequency(Collection<String> feat);

	void updateWord(String original, String replace);

	void saveFrequency(String feat, T total);

	void incrementFrequency(String feat, T total);

	void synchronizeTable();

	void synchronizeTable(Map<String, T> table);

	void incrementTable(Map<String, T> table);

	int delayedSize();

	/**
	 * full text search
	 */
	boolean checkFTS(String feat);
}
