/*
 * Integration tests that move pooled articles and phrases through the database-backed pools and
 * check how their processed flags change. A pool lists items by state, or hands one out with
 * take(), and marks it with POOL_PROCESSED_* bits. A later pool then selects items by those bits
 * through a transition manager's forward table. Both tests need the pool database and start from
 * emptied pool tables.
 */
package ai.dao.asynchron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.core.AiGlobalCore;
import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PoolsTest {

	@BeforeAll
	static void noRetries() {
		// Sets the shared static AiGlobalDB.POOL_RETRY_TIME to 0 once, before any test in the
		// class runs.
		AiGlobalDB.POOL_RETRY_TIME = 0;
	}

	/**
	 * Runs before each test, so rows left by earlier runs cannot inflate exact counts such as the
	 * 2 items taken below.
	 */
	@BeforeEach
	void emptyPools() throws SQLException {
		try (IConn conn = new Conn(AiGlobalDB.poolDB)) {
			conn.executeUpdate("DELETE FROM ai_pool_article");
			conn.executeUpdate("DELETE FROM ai_pool_sentence");
			conn.executeUpdate("DELETE FROM ai_pool_keyword");
		}
	}

	/**
	 * The articles have priorities 1 and 9. take() returns the priority-9 article first, so higher
	 * values go first. take(state, n) only lists matching items and leaves them for take().
	 */
	@Test
	void articlesAreTakenOnceByEachPoolInPriorityOrder() throws Exception {
		ArticlePool learn = new ArticlePool(10);
		PooledArticle low = new PooledArticle("the quick brown fox", -1, "web", 0, 0.5, 1);
		PooledArticle high = new PooledArticle("a lazy dog sleeps", -1, "web", 0, 0.1, 9);
		learn.put(Arrays.asList(low, high));
		assertTrue(low.getTid() > 0 && high.getTid() > 0);
		// the same article twice is skipped
		learn.putIfAbsent(Arrays.asList(new PooledArticle("the quick brown fox")));
		assertEquals(2, learn.take(AiGlobalCore.POOL_INITIAL, 10).size());
		assertTrue(learn.contains(low));

		assertEquals(high.getArticle(), learn.take().getArticle());
		assertEquals(low.getArticle(), learn.take().getArticle());
		// null means the pool is empty; no exception is thrown.
		assertNull(learn.take());
		// A take() moves the item from POOL_INITIAL to POOL_PROCESSED_FIRST.
		assertEquals(AiGlobalCore.POOL_PROCESSED_FIRST, learn.getItem(low.getTid()).getProcessed());

		ArticleStackingPool stacking = new ArticleStackingPool(10);
		// Picks the items in state FIRST and, following the forward table, adds the SEC bit, which
		// gives FIRST | SEC.
		Collection<PooledArticle> stacked = stacking.take(
				Arrays.asList(AiGlobalCore.POOL_PROCESSED_FIRST),
				new ArticleStackingTransitionManager().generateForwardTable(), 10);
		assertEquals(2, stacked.size());
		assertEquals(AiGlobalCore.POOL_PROCESSED_FIRST | AiGlobalCore.POOL_PROCESSED_SEC,
				stacking.getItem(high.getTid()).getProcessed());

		// returning moves the items one step back
		stacking.returnItem(stacked);
		// returnItem clears the SEC bit again, leaving FIRST.
		assertEquals(AiGlobalCore.POOL_PROCESSED_FIRST, stacking.getItem(high.getTid()).getProcessed());

		stacking.delete(Arrays.asList(high));
		assertNull(stacking.getItem(high.getTid()));
		assertFalse(stacking.contains(high));
	}

	@Test
	void sentencesAndKeywordsMoveThroughTheirStages() throws Exception {
		ShingleSentencePool shingles = new ShingleSentencePool(10);
		PooledPhrase longer = new PooledPhrase(5, "a longer sentence here");
		PooledPhrase shorter = new PooledPhrase(2, "short one");
		shingles.put(Arrays.asList(longer, shorter));
		// "short one" is already in the pool, so putIfAbsent skips it and the INITIAL listing
		// still holds 2.
		shingles.putIfAbsent(Arrays.asList(new PooledPhrase(2, "short one")));
		assertEquals(2, shingles.take(AiGlobalCore.POOL_INITIAL, 10).size());

		// phrases: priority, then dimension
		assertEquals("short one", shingles.take().getText());
		assertEquals(AiGlobalCore.POOL_PROCESSED_FIRST, shingles.getItem(shorter.getTid()).getProcessed());
		shingles.flush();
		// longer was never taken, so it is still POOL_INITIAL after flush().
		assertEquals(AiGlobalCore.POOL_INITIAL, shingles.getItem(longer.getTid()).getProcessed());
		// a flushed item is handed out once more, by one pool only
		assertEquals("a longer sentence here", shingles.take().getText());
		assertNull(new ShingleSentencePool(10).take());

		StructureSentencePool structs = new StructureSentencePool(10);
		NodesetSentencePool nodesets = new NodesetSentencePool(10);
		// Both phrases are now POOL_PROCESSED_FIRST, so both qualify.
		List<String> structTaken = texts(structs.take(Arrays.asList(AiGlobalCore.POOL_INITIAL, AiGlobalCore.POOL_PROCESSED_FIRST),
				new StructPoolTransitionManager().generateForwardTable(), 10));
		assertEquals(2, structTaken.size());
		// Accepts SEC or FIRST | SEC, the states the struct pool's forward step produced, and adds
		// THIRD.
		assertEquals(2, nodesets.take(Arrays.asList(AiGlobalCore.POOL_PROCESSED_SEC,
				AiGlobalCore.POOL_PROCESSED_FIRST | AiGlobalCore.POOL_PROCESSED_SEC),
				new NodesetPoolTransitionManager().generateForwardTable(), 10).size());
		assertEquals(AiGlobalCore.POOL_PROCESSED_FIRST | AiGlobalCore.POOL_PROCESSED_SEC | AiGlobalCore.POOL_PROCESSED_THIRD,
				nodesets.getItem(shorter.getTid()).getProcessed());
		assertTrue(nodesets.contains(shorter, Arrays.asList(AiGlobalCore.POOL_PROCESSED_FIRST
				| AiGlobalCore.POOL_PROCESSED_SEC | AiGlobalCore.POOL_PROCESSED_THIRD)));

		SelectedPhrasePool selected = new SelectedPhrasePool(10);
		AutomaticNodeGenerationPool automatic = new AutomaticNodeGenerationPool(10);
		// This overload takes a single item rather than a list.
		selected.put(new PooledPhrase(1, "keyword"));
		assertEquals("keyword", selected.take().getText());
		assertNull(selected.take());
		// AutomaticNodeGenerationPool still gives out the keyword that SelectedPhrasePool already
		// took, so the two pools track it separately.
		assertEquals("keyword", automatic.take().getText());
		// Removes entries by phrase text, not by item.
		automatic.deletePhrases(Arrays.asList("keyword"));
		assertFalse(automatic.contains(new PooledPhrase(1, "keyword")));
	}

	private static List<String> texts(Collection<PooledPhrase> phrases) {
		// Copies into a list first, so any Collection is mapped in its own iteration order.
		return new ArrayList<>(phrases).stream().map(PooledPhrase::getText).collect(Collectors.toList());
	}
}
