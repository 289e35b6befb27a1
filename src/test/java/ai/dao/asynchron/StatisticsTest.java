/*
 * Integration tests for the frequency, probability, threshold and temp-object tables, which live
 * in the temporary, auxiliary and default databases. Each test writes known numbers through a DAO
 * and reads them back, so every expected value is a sum, ratio or count traced from the inputs.
 * The tables are emptied once for the whole class; the tests use distinct texts and ids, so their
 * rows do not mix.
 */
package ai.dao.asynchron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StatisticsTest {

	/**
	 * Runs once rather than before each test. Three connections are needed because the tables sit
	 * behind different pools.
	 */
	@BeforeAll
	static void emptyTables() throws SQLException {
		// The same static reset as in PoolsTest, done before the first Conn is opened.
		AiGlobalDB.POOL_RETRY_TIME = 0;
		try (IConn conn = new Conn(AiGlobalDB.temporaryDB)) {
			for (String t : Arrays.asList("ai_temp_frequency_sentence", "ai_temp_freq_shortindex_sentence",
					"ai_temp_freq_longindex_sentence", "ai_temp_frequency_nodeset", "ai_temp_frequency_nodeset_overflow",
					"ai_zindex_word_threshold", "ai_zindex_atoms_diff"))
				conn.executeUpdate("DELETE FROM " + t);
		}
		try (IConn conn = new Conn(AiGlobalDB.auxiliaryDB)) {
			conn.executeUpdate("DELETE FROM ai_temp_frequency_words");
			conn.executeUpdate("DELETE FROM ai_temp_frequency_words_overflow");
		}
		try (IConn conn = new Conn()) {
			conn.executeUpdate("DELETE FROM ai_temp_objects");
		}
	}

	@Test
	void shingleFrequenciesSumAndAreFoundByIndexAndText() throws Exception {
		ShingleSentenceFrequencyTable table = new ShingleSentenceFrequencyTable(1);
		String shortShingle = "red apple";
		// Thirty words make this the long shingle; the index counts below show one entry in each
		// index.
		String longShingle = String.join(" ", Collections.nCopies(30, "green"));
		Map<String, Double> batch = new HashMap<>();
		batch.put(shortShingle, 2.0);
		batch.put(longShingle, 1.0);
		// Returns the new index id for each text. "red apple" gets 2.0 here and 3.0 more on the
		// next line, so 5.0.
		Map<String, Long> kids = table.incrementTableWithIdx(batch);
		table.incrementFrequency(shortShingle, 3.0);

		assertEquals(5.0, table.getFrequency(shortShingle));
		assertEquals(1.0, table.getFrequency(longShingle));
		// the cache holds one entry: the lookups above swapped it, the totals stay
		assertEquals(5.0, table.getFrequency(shortShingle));
		// An unknown text reads as 0.0, not null.
		assertEquals(0.0, table.getFrequency("never seen"));
		assertEquals(5.0, table.getFrequency(kids.get(shortShingle)));
		assertEquals(longShingle, table.getByIdx(new ArrayList<>(kids.values())).get(kids.get(longShingle)));
		assertEquals(1, table.getShortIndexStructCount());
		assertEquals(1, table.getLongIndexStructCount());
		// The word "apple" finds only "red apple", together with its total of 5.0.
		assertEquals(Collections.singletonMap(shortShingle, 5.0), table.lookUp("apple"));
		// a missed text is found once it is written, and a miss in one table hides nothing in another
		assertTrue(table.getFrequency(Arrays.asList("late comer")).isEmpty());
		table.incrementFrequency("late comer", 2.0);
		assertEquals(Collections.singletonMap("late comer", 2.0), table.getFrequency(Arrays.asList("late comer")));
		SelectedPhraseFrequencyTable phrases = new SelectedPhraseFrequencyTable(10);
		phrases.incrementFrequency("alpha beta", 1.0);
		assertTrue(table.getFrequency(Arrays.asList("alpha beta")).isEmpty());
		assertEquals(Collections.singletonMap("alpha beta", 1.0), phrases.getFrequency(Arrays.asList("alpha beta")));

		// synchronizeTable sets the value, so 7.0 replaces 5.0 instead of adding to it.
		table.synchronizeTable(Collections.singletonMap(shortShingle, 7.0));
		assertEquals(7.0, table.getFrequency(shortShingle));
		table.updateWord("red", "ripe");
		// updateWord renames the word inside the stored texts, so the 7.0 moves to "ripe apple"
		// and the old text reads 0.0.
		assertEquals(0.0, table.getFrequency(shortShingle));
		assertEquals(7.0, table.getFrequency("ripe apple"));
		// a short word is renamed inside the long shingles too
		table.updateWord("green", "lime");
		assertEquals(1.0, table.getFrequency(String.join(" ", Collections.nCopies(30, "lime"))));
		try (IConn conn = new Conn(AiGlobalDB.temporaryDB)) {
			// Deleting by index id removes one row; afterwards neither the text nor its id is
			// found.
			assertEquals(1, table.deleteIndexWord(kids.get(shortShingle), conn));
		}
		assertEquals(0.0, table.getFrequency("ripe apple"));
		assertTrue(table.getByIdx(Arrays.asList(kids.get(shortShingle))).isEmpty());
	}

	@Test
	void nodeSetsCountPerSortedIdList() throws Exception {
		StructNodeFreqTable table = new StructNodeFreqTable();
		List<Integer> longList = new ArrayList<>();
		// The 300 ids from 1000 to 1299 form a long key whose counts 2.0 and 1.0 add up to 3.0.
		for (int i = 1000; i < 1300; i++)
			longList.add(i);
		Map<List<Integer>, Double> freq = new HashMap<>();
		// Key lists go in unsorted. {3,1,2} and {2,3,1} count as one set, so 1.0 + 4.0 = 5.0 under
		// [1, 2, 3].
		freq.put(new ArrayList<>(Arrays.asList(3, 1, 2)), 1.0);
		freq.put(longList, 2.0);
		try (IConn conn = new Conn(AiGlobalDB.temporaryDB)) {
			table.incrementTable(freq, conn);
			table.incrementTable(Collections.singletonMap(new ArrayList<>(Arrays.asList(2, 3, 1)), 4.0), conn);
			table.incrementTable(Collections.singletonMap(longList, 1.0), conn);
			assertEquals(5.0, table.getFreq(new ArrayList<>(Arrays.asList(1, 2, 3))));
			assertEquals(3.0, table.getFreq(longList));
			// Only two distinct sets exist: the three-id set and the long one.
			assertEquals(2, table.getAllStructNode(10, 0, conn).size());
			// Deletes by the space-joined sorted ids and removes one row.
			assertEquals(1, table.deleteStructNode("1 2 3", conn));
			assertEquals(0.0, table.getFreq(new ArrayList<>(Arrays.asList(1, 2, 3))));
		}
	}

	@Test
	void wordProbabilitiesAreNormalisedPerStructure() throws Exception {
		StructWordProbTable table = new StructWordProbTable();
		Map<Pair<String, Long>, Double> freq = new HashMap<>();
		// "11 12" and "11 13" share structure 7 with 1.0 and 3.0; "12 14" is alone in structure 8
		// with 2.0 + 2.0 = 4.0.
		freq.put(new ImmutablePair<>("11 12", 7L), 1.0);
		freq.put(new ImmutablePair<>("11 13", 7L), 3.0);
		freq.put(new ImmutablePair<>("12 14", 8L), 2.0);
		try (IConn conn = new Conn(AiGlobalDB.auxiliaryDB)) {
			table.update(freq, conn);
			table.update(Collections.singletonMap(new ImmutablePair<>("12 14", 8L), 2.0), conn);
		}
		Map<Long, Double> probs = new HashMap<>();
		for (StructProbEntry e : table.lookupByWords(Collections.singletonMap(11, true)))
			probs.merge(((WordStructProbEntry) e).getKid(), e.getConditionalProb(), Double::sum);
		assertEquals(Collections.singletonMap(7L, 1.0), probs);

		Map<Integer, Boolean> words = new HashMap<>();
		words.put(12, false);
		words.put(14, false);
		for (StructProbEntry e : table.lookupByWords(words)) {
			WordStructProbEntry w = (WordStructProbEntry) e;
			// Each probability is the entry's frequency over its structure's total: 1 / (1 + 3) =
			// 0.25 for "11 12" and 4 / 4 = 1.0 for "12 14".
			assertEquals(w.getKid() == 7L ? 0.25 : 1.0, w.getConditionalProb(), 1e-9);
		}
		try (IConn conn = new Conn(AiGlobalDB.auxiliaryDB)) {
			// Three rows remain, because the second update added to "12 14" instead of duplicating
			// it.
			assertEquals(3, table.getAllStructWord(10, 0, conn).size());
			assertEquals(1, table.deleteStructWord("12 14", conn));
			// more rows than the sample size, and than structures: a sample of them comes back
			conn.executeUpdate("INSERT INTO ai_temp_frequency_words (words, kid, freq) SELECT CONCAT('77 ', seq), seq % 100000, 1 FROM seq_1_to_160001");
			int sampled = table.lookupByWords(Collections.singletonMap(77, true)).size();
			// Only bounds are checked: the sample is not empty and is no larger than the number of
			// inserted rows.
			assertTrue(sampled > 0 && sampled <= 160001);
			// Removes the bulk rows so that later runs start without them.
			conn.executeUpdate("DELETE FROM ai_temp_frequency_words WHERE words LIKE '77 %'");
		}
	}

	@Test
	void thresholdsFollowFromCounts() throws Exception {
		ShingleThresholdDao dao = new ShingleThresholdDao();
		Map<Integer, java.util.Collection<Integer>> words = new HashMap<>();
		words.put(100, Arrays.asList(1, 2));
		words.put(101, Arrays.asList(1));
		try (IConn conn = new Conn(AiGlobalDB.temporaryDB)) {
			// The pairs (100,1), (100,2) and (101,1) make three, so the first call returns 3 and
			// the repeat returns 0.
			assertEquals(3, dao.lockAndIncrementCount(words, conn).size());
			// the same pairs again are already locked
			assertEquals(0, dao.lockAndIncrementCount(words, conn).size());
			ShingleThresholdSumAdjustment one = new ShingleThresholdSumAdjustment();
			one.setDid(1);
			one.setWordSumAdjustment(6.0);
			one.setTotalSumAdjustment(10.0);
			ShingleThresholdSumAdjustment two = new ShingleThresholdSumAdjustment();
			two.setDid(2);
			two.setWordSumAdjustment(3.0);
			two.setTotalSumAdjustment(10.0);
			// Word sums of 6.0 and 3.0, both with a total of 10.0.
			dao.adjustSums(Arrays.asList(one, two), conn);
			dao.adjustDiffs(Collections.singletonMap(100, 1.0), words, conn);
			ShingleThresholdDiff diff = new ShingleThresholdDiff();
			diff.setAtomicDid(2);
			diff.setComplexDid(100);
			diff.setDiff(4.0);
			dao.setDiffs(Arrays.asList(diff), conn);
			ResultSet rs = conn.executeQuery("SELECT diff FROM ai_zindex_atoms_diff WHERE atom_did = 2");
			assertTrue(rs.next());
			assertEquals(4.0, rs.getDouble(1));
			// Closing the ResultSet also closes the Statement that Conn.executeQuery created for
			// it.
			rs.close();
		}
		Map<Integer, ShingleThreshold> thresholds = dao.getThresholds(Arrays.asList(1, 2));
		ShingleThreshold first = thresholds.get(1);
		// Did 1 occurs under both 100 and 101, so its count is 2 and its mean is 6.0 / 2 = 3.0.
		assertEquals(2, first.getCount());
		assertEquals(3.0, first.getMean());
		assertEquals(10.0, first.getSumTotal());
		// Did 2 occurs only under 100, so its mean is 3.0 / 1 = 3.0.
		assertEquals(3.0, thresholds.get(2).getMean());
		assertEquals(1, thresholds.get(2).getCount());
	}

	@Test
	void tempObjectsGetIdsAtOnceAndAreWrittenInTheBackground() throws Exception {
		// A static field, so the lowered HashCacheDaoThread.TIME_SLICE_GRANULARITY holds for every
		// later user in this JVM.
		HashCacheDaoThread.TIME_SLICE_GRANULARITY = 20L;
		HashCacheDao dao = new HashCacheDao();
		// new ids follow the rows the direct form added
		int direct = dao.saveTempObjects(Arrays.asList("direct"), 0).get(0);
		// The one-argument form returns Long ids before writing anything. The repeated "alpha
		// beta" gets one id and reaches a count of 2 once the background writer runs.
		List<Long> ids = dao.saveTempObjects(Arrays.asList("alpha beta", "gamma", "alpha beta"));
		assertEquals(ids.get(0), ids.get(2));
		assertTrue(!ids.get(0).equals(ids.get(1)));
		assertTrue(ids.get(0) > direct && ids.get(1) > direct);
		assertEquals(2, waitForCount(ids.get(0), 2));
		// a text saved again is written before the writer gives up
		dao.saveTempObjects(Arrays.asList("gamma"));
		assertEquals(2, waitForCount(ids.get(1), 2));
		// the synchronous form counts up the rows it finds
		List<Integer> tids = dao.saveTempObjects(Arrays.asList("gamma", "delta"), 0);
		assertEquals(ids.get(1).intValue(), tids.get(0).intValue());
		try (IConn conn = new Conn(); ResultSet rs = conn.executeQuery(
				"SELECT count FROM ai_temp_objects WHERE tid = " + tids.get(1))) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
		}
		// a text the table already holds keeps its tid, and its count is added to
		assertEquals(tids.get(1).longValue(), dao.saveTempObjects(Arrays.asList("delta")).get(0).longValue());
		assertEquals(2, waitForCount(tids.get(1), 2));
	}

	/**
	 * Polls up to 50 times, 100 ms apart (about 5 s), and stops early on a match. It returns the
	 * last count read, 0 while the row is missing, so a timeout shows up as a failed equality
	 * check.
	 */
	private static int waitForCount(long tid, int expected) throws Exception {
		int count = 0;
		for (int i = 0; i < 50 && count != expected; i++) {
			Thread.sleep(100);
			// Opens a fresh Conn for each poll; the ResultSet and the Conn both close at the end
			// of every round.
			try (IConn conn = new Conn(); ResultSet rs = conn.executeQuery("SELECT count FROM ai_temp_objects WHERE tid = " + tid)) {
				count = rs.next() ? rs.getInt(1) : 0;
			}
		}
		return count;
	}
}
