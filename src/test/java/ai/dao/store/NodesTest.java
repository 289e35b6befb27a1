/*
 * Checks how NodeRepository creates node tables, adds, finds, updates, deletes and migrates nodes,
 * and keeps each node's uid and index entries in step with its table row. addNodeTable's fourth
 * argument chooses the column set: 1 gives node_id, name, desc and keyword_group_id, and 4 adds
 * value and measure. Some tests open a Conn to change tables behind the repository's back,
 * dropping a table or writing an index row, so that they reach the failure and recount paths, and
 * they undo those changes afterwards. Loops of 41 calls check that connections go back to the
 * pool.
 */
package ai.dao.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.unindex.BaseUnindex;
import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniNode;
import ai.vertex.BaseVertex;
import ai.vertex.node.NodeData;
import ai.vertex.node.impl.Cause;
import ai.vertex.node.impl.DefaultNodeImpl;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NodesTest {
	private final NodeRepository repo = new NodeRepository();

	@Test
	void nodeTableIsCreatedFromAnAttributeGroupAndRegistered() throws Exception {
		// A class name given here decides which vertex class is built later; an empty one falls
		// back to DefaultNodeImpl.
		assertEquals(1, repo.addNodeTable("Disease", "ai.vertex.node.impl.Malady", 1, 1, "node", ""));
		assertEquals(1, repo.addNodeTable("dosage", "", 1, 4, "node", ""));
		// the same table twice is refused
		assertEquals(-12, repo.addNodeTable("disease", "ai.vertex.node.impl.Malady", 1, 1, "node", ""));
		Map<String, String> attrs = repo.getAttributeInfo("disease");
		// getAttributeInfo maps column names to Java type names; an unknown alias gives an empty
		// map rather than null.
		assertEquals("String", attrs.get("desc"));
		assertEquals("int", attrs.get("keyword_group_id"));
		assertTrue(repo.getAttributeInfo("no_such_alias").isEmpty());
		// Tables added with an empty category are listed under the empty category name.
		assertTrue(repo.getAliases("").contains("disease"));
		assertTrue(repo.listSubTables("").stream().anyMatch(s -> "ai_node_disease".equals(s.getSubTableName())));
		assertTrue(repo.getAllAttributeGroups().size() >= 5);
		int uid = repo.addNode("disease", new NodeData("measles", "a rash", 0));
		// Column names come back in table order, which is why a list rather than a set is
		// compared.
		assertEquals(Arrays.asList("node_id", "name", "desc", "keyword_group_id"), repo.getAttrNamesByNid(uid));
		assertEquals(new HashSet<>(Arrays.asList("node_id", "name", "desc", "keyword_group_id")),
				repo.getAttrNameSet(Arrays.asList(uid)));
		int dose = repo.addNode("dosage", new NodeData("dose", "a dose", 0));
		// The group 4 table puts value and measure between desc and keyword_group_id.
		assertEquals(Arrays.asList("node_id", "name", "desc", "value", "measure", "keyword_group_id"),
				repo.getAttrNamesByNid(dose));
	}

	@Test
	void nodesAreAddedFoundUpdatedAndDeletedWithTheirIndexes() throws Exception {
		assertEquals(1, repo.addNodeTable("complaint", "", 1, 1, "node", ""));
		int fever = repo.addNode("complaint", new NodeData("fever", "high temperature", 0));
		int cold = repo.addNode("complaint", new NodeData("cold", "common cold", 0));
		assertTrue(fever > 0 && cold > fever);
		// A name already in the table returns that node's uid and keeps its old desc, as the check
		// two lines down shows.
		assertEquals(fever, repo.addNode("complaint", new NodeData("fever", "again", 0)));
		// An unknown alias gives -2 rather than an exception.
		assertEquals(-2, repo.addNode("no_such_alias", new NodeData("x", "y", 0)));
		assertEquals("high temperature", repo.getNode(fever).getDesc());
		assertEquals(cold, repo.getNodeByName("complaint", "cold").getUID());
		assertNull(repo.getNodeByName("complaint", "nothing"));
		// A plain node is indexed too; with uid 5 its short encoding is "(5)".
		assertEquals("(" + fever + ")", new UniHash().findByUid(fever).getShortEncoding());

		List<Integer> batch = repo.addNode("complaint",
				Arrays.asList(new NodeData("flu", "influenza", 0), new NodeData("cough", "a dry cough", 0)));
		assertEquals(2, batch.size());
		// a name already in the table keeps its uid, and the rest of the batch is added
		List<Integer> again = repo.addNode("complaint", Arrays.asList(new NodeData("cold", "again", 0), new NodeData("chill", "shivers", 0)));
		assertEquals(cold, again.get(0).intValue());
		assertTrue(again.get(1) > 0);
		NodeData update = new NodeData();
		// Only desc is set, so updateNode changes that column alone.
		update.setDesc("very high temperature");
		assertEquals(fever, repo.updateNode(fever, update));
		assertEquals("very high temperature", repo.getNode(fever).getDesc());

		// The delete returns the uid and removes both the row and the hash entry; a second delete
		// gives -1.
		assertEquals(fever, repo.deleteNode(fever));
		assertNull(repo.getNode(fever));
		assertNull(new UniHash().findByUid(fever));
		assertEquals(-1, repo.deleteNode(fever));
		// The list form returns the uids it deleted.
		assertEquals(Arrays.asList(batch.get(0)), repo.deleteNode(Arrays.asList(batch.get(0))));
		// a batch that fails part way deletes nothing
		assertEquals(1, repo.addNodeTable("lost", "", 1, 1, "node", ""));
		int lost = repo.addNode("lost", new NodeData("gone", "its table is dropped", 0));
		try (IConn conn = new Conn()) {
			conn.executeUpdate("DROP TABLE ai_node_lost");
			// With ai_node_lost dropped, the second delete fails; chill, listed first, must still
			// have its desc afterwards, so the batch is undone as a whole.
			assertThrows(IOException.class, () -> repo.deleteNode(Arrays.asList(again.get(1), lost)));
			assertEquals("shivers", repo.getNode(again.get(1)).getDesc());
			// The table is rebuilt with the complaint columns so that lost can be deleted normally
			// again.
			conn.executeUpdate("CREATE TABLE ai_node_lost LIKE ai_node_complaint");
		}
		assertEquals(lost, repo.deleteNode(lost));
		BaseVertex cough = repo.getVertex(batch.get(1));
		// by node_id: only the table row goes, the uid stays behind as a missed node
		assertTrue(repo.deleteNode("ai_node_complaint", cough.getSubId()));
		// getNode still returns an object for the uid, only with no name.
		assertNull(repo.getNode(batch.get(1)).getName());
		assertTrue(repo.getMissedNodes().contains(batch.get(1)));
	}

	@Test
	void verticesAreBuiltFromTheRegisteredClass() throws Exception {
		assertEquals(1, repo.addNodeTable("cause", "ai.vertex.node.impl.Cause", 1, 1, "node", ""));
		assertEquals(1, repo.addNodeTable("plain", "", 1, 1, "node", ""));
		int cause = repo.addNode("cause", new NodeData("virus", "a small germ", 0));
		int plain = repo.addNode("plain", new NodeData("thing", "just a thing", 0));

		// getVertex builds an instance of the class registered with the table and fills in name,
		// desc and uid.
		BaseVertex vertex = repo.getVertex(cause);
		assertTrue(vertex instanceof Cause);
		assertEquals("virus", ((Cause) vertex).getName());
		assertEquals("a small germ", ((Cause) vertex).getDesc());
		assertEquals(cause, vertex.getUid());
		// probeVertex and UniNode.getUniNode build the same class.
		assertTrue(repo.probeVertex(cause) instanceof Cause);
		assertTrue(UniNode.getUniNode(cause) instanceof Cause);
		assertTrue(repo.getVertex(plain) instanceof DefaultNodeImpl);
		assertEquals("thing", ((DefaultNodeImpl) repo.probeVertex(plain)).getName());
		assertEquals("thing", ((DefaultNodeImpl) UniNode.getUniNode(plain)).getName());
		// more calls than the pool holds connections
		for (int i = 0; i < 41; i++)
			assertNull(repo.probeVertex(999999));
		// A uid with no index row gives null vertices and an empty sub id list.
		assertNull(repo.getVertex(999999));
		assertTrue(new UniNode().getSubIDs(999999).isEmpty());
		// a queued recount follows uids written elsewhere
		try (IConn conn = new Conn()) {
			// getNextAvailableUid gives the next free uid; with next at 500, the row written at
			// 600 should move it to 601 once queued asks for a recount.
			int next = BaseUnindex.getNextAvailableUid(conn);
			conn.executeUpdate("INSERT INTO ai_unindex_node (nid, sub_node_table_index, sub_id_in_table) VALUES (" + (next + 100) + ", 0, 0)");
			BaseUnindex.queued = 1;
			assertEquals(next + 101, BaseUnindex.getNextAvailableUid(conn));
			// The stray index row is removed so that later uids are not pushed up by it.
			conn.executeUpdate("DELETE FROM ai_unindex_node WHERE nid = " + (next + 100));
		}
	}

	@Test
	void nodesAreFoundByTextTableAndSubIds() throws Exception {
		assertEquals(1, repo.addNodeTable("finding", "", 1, 1, "node", ""));
		int rash = repo.addNode("finding", new NodeData("rash", "red dermal spots", 0));
		int itch = repo.addNode("finding", new NodeData("itch", "dermal itching", 0));

		// find matches words of the description: dermal appears in both, spots only in rash.
		assertEquals(new HashSet<>(Arrays.asList(rash, itch)), new HashSet<>(repo.find("dermal")));
		assertEquals(Arrays.asList(rash), repo.find("spots"));
		// findNodes covers every table, so it holds these two among others.
		assertTrue(repo.findNodes().containsAll(Arrays.asList(rash, itch)));
		assertEquals(new HashSet<>(Arrays.asList(rash, itch)), new HashSet<>(repo.findNodesByAlias("finding")));
		assertTrue(repo.findNodesByAlias("no_such_alias").isEmpty());
		// getSubNodeTable gives the physical table name built from the alias.
		assertEquals("ai_node_finding", repo.getSubNodeTable(rash));
		assertEquals("red dermal spots", repo.getDescByUid(rash));
		assertEquals(new HashSet<>(Arrays.asList("red dermal spots", "dermal itching")),
				new HashSet<>(repo.getNodeDescByAlias("finding")));
		// Lookups by alias and by table name read the same rows in the same order.
		assertEquals(repo.getNodeDescByAlias("finding"), repo.getNodeDescByTable("ai_node_finding"));
		BaseVertex v = repo.getVertex(itch);
		// getUidBySubTableIds maps row ids in one table back to uids, given as strings.
		assertEquals(Arrays.asList(String.valueOf(itch)),
				repo.getUidBySubTableIds(v.getSubIndex(), Collections.singletonList(v.getSubId())));

		// the search follows writes to the table, and gives its connection back
		int scab = repo.addNode("finding", new NodeData("scab", "a dry crust", 0));
		repo.deleteNode(rash);
		// Every one of the 41 rounds must show scab and not rash; a call that kept its connection
		// would run the pool dry first.
		for (int i = 0; i < 41; i++)
			assertEquals(new HashSet<>(Arrays.asList(itch, scab)), new HashSet<>(repo.findNodesByAlias("finding")));
	}

	@Test
	void nodesMigrateToAnotherTableKeepingTheirUid() throws Exception {
		assertEquals(1, repo.addNodeTable("draft", "", 1, 1, "node", ""));
		assertEquals(1, repo.addNodeTable("final", "", 1, 1, "node", ""));
		assertEquals(1, repo.addNodeTable("measured", "", 1, 4, "node", ""));
		assertEquals(1, repo.addNodeTable("weighed", "", 1, 4, "node", ""));
		int a = repo.addNode("draft", new NodeData("alpha", "first", 0));
		int b = repo.addNode("draft", new NodeData("beta", "second", 0));
		NodeData weight = new NodeData("weight", "body weight", 0);
		weight.set("value", "70");
		int c = repo.addNode("measured", weight);
		assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(repo.findNodesByAlias("draft")));
		assertTrue(repo.findNodesByAlias("final").isEmpty());

		// The map sends each uid to a target alias; the uid and desc survive the move.
		repo.migrateNodesByAlias(Collections.singletonMap(a, "final"));
		assertEquals("ai_node_final", repo.getSubNodeTable(a));
		assertEquals("first", repo.getNode(a).getDesc());

		BaseVertex vb = repo.getVertex(b);
		BaseVertex vfinal = repo.getVertex(a);
		// nodeMigrate takes source sub index, target sub index and row ids; an unknown target
		// gives -2, and a target with the other column set (group 4) gives -4.
		assertEquals(-2, repo.nodeMigrate(vb.getSubIndex(), 999999, Arrays.asList(vb.getSubId())));
		assertEquals(-4, repo.nodeMigrate(vb.getSubIndex(), repo.getVertex(c).getSubIndex(), Arrays.asList(vb.getSubId())));
		// Row id 12345 has no row; the call still reports 2 for the two ids and moves b.
		assertEquals(2, repo.nodeMigrate(vb.getSubIndex(), vfinal.getSubIndex(), Arrays.asList(vb.getSubId(), 12345)));
		assertEquals("ai_node_final", repo.getSubNodeTable(b));
		assertEquals("second", repo.getNode(b).getDesc());
		assertTrue(repo.findNodesByAlias("draft").isEmpty());
		assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(repo.findNodesByAlias("final")));
		assertEquals(2, repo.getNodeDescByAlias("final").size());

		// every column moves, and a failed map is rolled back and lets go of its rows
		Map<Integer, String> failing = new LinkedHashMap<>();
		// A LinkedHashMap keeps c before b, so c is handled before b's unknown alias throws.
		failing.put(c, "weighed");
		failing.put(b, "no_such_alias");
		assertThrows(IllegalArgumentException.class, () -> repo.migrateNodesByAlias(failing));
		// Updating c right after the failure shows its row is not left locked; this update sets no
		// value, so value stays 70 for the move.
		assertEquals(c, repo.updateNode(c, new NodeData("weight", "body weight", 0)));
		repo.migrateNodesByAlias(Collections.singletonMap(c, "weighed"));
		// The value column arrives in ai_node_weighed unchanged.
		try (IConn conn = new Conn(); ResultSet rs = conn.executeQuery("SELECT value FROM ai_node_weighed")) {
			assertTrue(rs.next());
			assertEquals("70", rs.getString(1));
		}
		// a node keeps the columns of the table it moves to
		repo.migrateNodesByAlias(Collections.singletonMap(c, "final"));
		assertEquals("body weight", repo.getNode(c).getDesc());
		// The final table has no value column, so value comes back null.
		assertNull(repo.getNode(c).get("value", String.class));
	}
}
