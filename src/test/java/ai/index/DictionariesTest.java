/*
 * Checks DictRepository's word dictionaries, the structure dictionary, and the indexes that link
 * words to nodes. Words are put, found and deleted through dictionaries picked by alias, alone or
 * bound together for lookups. Structure entries are keyed by their encoding and found by nodes,
 * edges, text and subsets. The last test links dids to node ids through DictZindex and
 * QuickZindex. It then checks the upkeep calls that rewrite comments and clear words whose rows
 * are gone, writing to the tables through Conn and removing its own extra rows afterwards.
 */
package ai.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.DictRepository;
import ai.dao.store.NodeRepository;
import ai.index.subindex.impl.SubDict;
import ai.index.unindex.impl.StructureDictEntry;
import ai.index.unindex.impl.UniDict;
import ai.vertex.node.NodeData;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DictionariesTest {
	private final DictRepository repo = new DictRepository();

	@Test
	void wordsArePutFoundAndDeletedThroughTheirDictionaries() throws Exception {
		// dict gives a dictionary by alias; putWord returns the word's did.
		AiTextDictionary english = repo.dict("English");
		int apple = english.putWord("apple");
		int pear = english.putWord("pear");
		int segmentApple = repo.dict("SegmentEn").putWord("banana");
		// dids rise across dictionaries, so banana, put into SegmentEn after pear, gets a larger
		// id than pear.
		assertTrue(apple > 0 && pear > apple && segmentApple > pear);
		// a word put again keeps its id
		assertEquals(apple, english.putWord("apple"));

		assertEquals(apple, english.getId("apple"));
		// The lookup ignores case: "Apple" finds apple.
		assertEquals(Collections.singleton(apple), new SubDict().getEnglishWordDidSet(new String[] { "Apple" }));
		assertEquals("pear", english.getWord(pear));
		assertEquals(pear, english.getEntry("pear").getDid());
		assertEquals("English", english.getEntry(apple).getSubDict().getAlias());
		// A missing word gives -1, and an unknown did gives null.
		assertEquals(-1, english.getId("no such word"));
		assertNull(english.getWord(999999));
		assertNull(english.getEntry(999999));
		try (IConn conn = new Conn()) {
			// the raw dictionary gives the word's id in its own table
			assertEquals(UniDict.getSubID(apple, conn)[1], repo.rawDict("English").getId("apple"));
		}

		// bind searches SegmentEn and SegmentCh together; pear lives only in English, so it is not
		// found.
		AiTextDictionary segments = repo.bind("SegmentEn", "SegmentCh");
		assertEquals(segmentApple, segments.getId("banana"));
		assertEquals(-1, segments.getId("pear"));
		// a word in two dictionaries gives the did of the bound one
		int segmentEnApple = repo.dict("SegmentEn").putWord("apple");
		assertEquals(segmentEnApple, segments.getId("apple"));
		Map<String, Integer> both = new HashMap<>();
		both.put("banana", segmentApple);
		both.put("apple", segmentEnApple);
		// batchDictIDLookup leaves out words it cannot find, so pear has no key; the swapped bind
		// order still finds both words.
		assertEquals(both, repo.bind("SegmentCh", "SegmentEn").batchDictIDLookup(Arrays.asList("banana", "pear", "apple")));
		assertEquals(-1, repo.bind("SegmentCh", "SegmentEn").getId("pear"));
		assertEquals(Collections.singletonMap("pear", pear), english.batchDictIDLookup(Arrays.asList("pear", "plum")));

		// pear is linked to node 100 so the delete below can be seen to clear its index too.
		new DictZindex().addDictIndex(100, pear);
		try (IConn conn = new Conn()) {
			assertTrue(english.wordExists("pear", conn));
			// deleteWord gives -1 for a word that is not there and a positive value otherwise.
			assertEquals(-1, english.deleteWord("plum", conn));
			assertTrue(english.deleteWord("pear", conn) > 0);
			assertFalse(english.wordExists("pear", conn));
		}
		assertEquals(-1, english.getId("pear"));
		assertFalse(new DictZindex().checkIsExisted(pear));
		assertNull(english.getWord(pear));
	}

	@Test
	void stoppingIgnoringAndWildcardWords() throws Exception {
		AiTextDictionary segments = repo.dict("SegmentEn");
		int the = segments.putWord("the");
		int any = segments.putWord("any");
		int every = segments.putWord("every");
		try (IConn conn = new Conn()) {
			// The relation rows are written directly: kind picks the list, and any and every share
			// wset 1.
			conn.executeUpdate("INSERT INTO ai_bitmap_relation (kid, wset, kind) VALUES (" + the + ", 0, 'stopping'), ("
					+ the + ", 0, 'ignoring'), (" + any + ", 1, 'wildcard'), (" + every + ", 1, 'wildcard')");
		}
		assertEquals(Collections.singleton("the"), repo.getAllStoppingWords());
		assertEquals(Collections.singleton(the), repo.getIgnorings());
		assertEquals(new HashSet<>(Arrays.asList("any", "every")), new HashSet<>(repo.getWildcards()));
		// getWildcardGroup returns every word sharing a wildcard's wset, the word itself included.
		assertEquals(new HashSet<>(Arrays.asList("any", "every")), repo.getWildcardGroup("any"));
	}

	@Test
	void structuresAreSavedOnceAndFoundEveryWay() throws Exception {
		StructureDict dict = new StructureDict();
		StructureDictEntry entry = new StructureDictEntry();
		entry.setStructEncoding("(7)(8)");
		entry.setNodes(new LinkedHashSet<>(Arrays.asList(7, 8)));
		entry.setEdges(new LinkedHashSet<>());
		entry.setFullText("red apple");
		entry.setSymbol("np");
		// Nothing with nodes 7 and 8 is saved yet, so the lookup is empty.
		assertTrue(dict.findByNodes(Arrays.asList(7, 8)).isEmpty());
		int did = dict.save(entry);
		assertTrue(did > 0);
		StructureDictEntry again = new StructureDictEntry();
		again.setStructEncoding("(7)(8)");
		again.setNodes(new LinkedHashSet<>(Arrays.asList(7, 8)));
		again.setEdges(new LinkedHashSet<>(Arrays.asList(9)));
		again.setFullText("red apple");
		again.setSymbol("np");
		// Saving the same encoding again returns the first did; edge 9, which came only with this
		// save, is still found by findByEdges below.
		assertEquals(did, dict.save(again));

		assertEquals("red apple", dict.find(did).getFullText());
		assertEquals(did, dict.findByStructEncoding("(7)(8)").get("(7)(8)").getDid());
		// findByNodes maps to collections of entries, while findByEdges maps to single entries.
		assertTrue(dict.findByNodes(Arrays.asList(7, 8)).values().iterator().next().iterator().next().getDid() == did);
		assertEquals(did, dict.findByEdges(Arrays.asList(9)).values().iterator().next().getDid());
		assertTrue(dict.findByPlainText("red apple").values().iterator().next().stream().anyMatch(e -> e.getDid() == did));
		assertEquals(did, dict.findSubsets(again).iterator().next().getDid());
		// a structure holding only some of the cached nodes is still found
		int otherDid = dict.save(structure("(7)(10)", "green pear", 7, 10));
		// With "(7)(10)" saved, nodes 7 and 8 still give one map entry, while node 7 alone gives
		// two, one per structure.
		assertEquals(1, dict.findByNodes(Arrays.asList(7, 8)).size());
		assertEquals(2, dict.findByNodes(Arrays.asList(7)).size());
		// equal encodings in one batch are saved once
		assertEquals(1, dict.save(Arrays.asList(structure("(20)(21)", "tall tree", 20, 21),
				structure("(20)(21)", "tall tree", 20, 21))).size());
		assertEquals(3, repo.deleteStructDict(otherDid));

		// Both deletes report 3; afterwards did has no entry and no node lookup finds it.
		assertEquals(3, repo.deleteStructDict(did));
		assertNull(dict.find(did));
		assertTrue(dict.findByNodes(Arrays.asList(7, 8)).isEmpty());
	}

	@Test
	void nodeWordIndexesAndUpkeep() throws Exception {
		NodeRepository nodes = new NodeRepository();
		// router and switch both go into UserEn, but only router is linked to nodes.
		int known = repo.dict("UserEn").putWord("router");
		int unknown = repo.dict("UserEn").putWord("switch");
		DictZindex user = new DictZindex();
		assertTrue(user.addDictIndex(500, known));
		assertTrue(user.addDictIndex(501, known));
		// getNidByDid and getDidByNid read the same links from either side.
		assertEquals(new HashSet<>(Arrays.asList(500, 501)), new HashSet<>(user.getNidByDid(known)));
		assertEquals(Collections.singleton(known), new HashSet<>(user.getDidByNid(500)));
		// getWordsInNode splits words into "in", those linked to a node, and "out", those only in
		// a dictionary; hub, in neither, appears in neither list.
		Map<String, java.util.List<String>> words = nodes.getWordsInNode(new HashSet<>(Arrays.asList("router", "switch", "hub")));
		assertEquals(Arrays.asList("router"), words.get("in"));
		assertEquals(Arrays.asList("switch"), words.get("out"));
		// deleteByUID reports true only when it removed links; uid 999 has none, so both indexes
		// must answer false each round.
		assertTrue(user.deleteByUID(Arrays.asList(500)));
		for (int i = 0; i < 41; i++) // more calls than the pool holds connections
			assertFalse(user.deleteByUID(Arrays.asList(999)) || new QuickZindex().deleteByUID(Arrays.asList(999)));
		assertEquals(Arrays.asList(501), new java.util.ArrayList<>(user.getNidByDid(known)));

		int chineseWord = repo.dict("Chinese").putWord("苹果");
		QuickZindex quick = new QuickZindex();
		// addDictIndexs returns 1 for the one did it links.
		assertEquals(1, quick.addDictIndexs(600, Arrays.asList(chineseWord)));
		assertEquals(1, quick.addDictIndexs(601, Arrays.asList(chineseWord)));
		// getNidByKeywords finds nodes by word text and getNidByDid finds them by did; both give
		// 600 and 601.
		assertEquals(Collections.singletonMap("苹果", new HashSet<>(Arrays.asList(600, 601))),
				nodes.getNidByKeywords(Collections.singleton("苹果")));
		assertEquals(Collections.singletonMap(chineseWord, new HashSet<>(Arrays.asList(600, 601))),
				quick.getNidByDid(Arrays.asList(chineseWord)));

		int kiwi = repo.dict("English").putWord("kiwi");
		int grape = repo.dict("SegmentEn").putWord("grape");
		try (IConn conn = new Conn()) {
			// The comments are set to stale first; uniDictCommentUpdate rewrites each with the
			// word's plain text, for words in English and SegmentEn alike.
			conn.executeUpdate("UPDATE ai_unindex_dict SET comments = 'stale' WHERE did IN (" + kiwi + ", " + grape + ")");
			// Deleting router's row leaves its did in the index with no word behind it.
			conn.executeUpdate("DELETE FROM ai_dict_user_english WHERE name = 'router'");
		}
		nodes.uniDictCommentUpdate(Arrays.asList(kiwi, grape));
		try (IConn conn = new Conn()) {
			assertEquals("kiwi", new UniDict().getComments(kiwi, conn));
			assertEquals("grape", new UniDict().getComments(grape, conn));
		}
		// a dictionary whose table cannot be read keeps its words
		try (IConn conn = new Conn()) {
			conn.executeUpdate("INSERT INTO ai_subindex_dict (sub_id, alias, sub_table_name) VALUES (99, 'Gone', 'ai_dict_gone')");
			conn.executeUpdate("INSERT INTO ai_unindex_dict (did, sub_dict_table_index, sub_id_in_table, plain_text) VALUES (999999, 99, 1, 'gone')");
		}
		// cleanMissedDict drops router, whose row is gone, keeps switch, and keeps gone because
		// ai_dict_gone cannot be read.
		repo.cleanMissedDict();
		assertNull(new UniDict().getPlainText(known));
		assertEquals("switch", new UniDict().getPlainText(unknown));
		assertEquals("gone", new UniDict().getPlainText(999999));
		try (IConn conn = new Conn()) {
			// The fake dictionary rows are removed again.
			conn.executeUpdate("DELETE FROM ai_subindex_dict WHERE sub_id = 99");
			conn.executeUpdate("DELETE FROM ai_unindex_dict WHERE did = 999999");
		}
	}

	/**
	 * Builds an entry with no edges and the symbol np.
	 */
	private static StructureDictEntry structure(String encoding, String text, Integer... nodes) {
		StructureDictEntry entry = new StructureDictEntry();
		entry.setStructEncoding(encoding);
		entry.setNodes(new LinkedHashSet<>(Arrays.asList(nodes)));
		entry.setEdges(new LinkedHashSet<>());
		entry.setFullText(text);
		entry.setSymbol("np");
		return entry;
	}
}
