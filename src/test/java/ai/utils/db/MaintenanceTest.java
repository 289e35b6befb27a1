/*
 * Tests the maintenance helpers that find and repair mismatches between node tables, hybrid group
 * bitmaps and the unique hash index, and the bulk loaders that read many uids at once. Each test
 * builds its own tables and nodes through the shared NodeRepository. It then breaks rows with raw
 * SQL over a Conn, runs CleanNodeUtils or DBMapReduceQueryUtil, and reads the outcome back through
 * the repositories. Steps run in order on one live database, so later checks depend on the rows
 * left by earlier ones.
 */
package ai.utils.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.DictRepository;
import ai.dao.store.EdgeRepository;
import ai.dao.store.NodeRepository;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.index.DictZindex;
import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniHashEntry;
import ai.mapping.bitmap.GroupBitmap;
import ai.mapping.bitmap.impl.BitGroup;
import ai.vertex.BaseVertex;
import ai.vertex.node.NodeData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MaintenanceTest {
	private final NodeRepository nodes = new NodeRepository();

	@Test
	void brokenMissedAndDuplicateNodesAreFoundAndRepaired() throws Exception {
		assertEquals(1, nodes.addNodeTable("sensor", "", 1, 1, "node", ""));
		assertEquals(1, nodes.addNodeTable("probe", "", 1, 1, "node", ""));
		// The rig table is made as a hybrid kind so that defineHybrid can group sensor uids under
		// a gid.
		assertEquals(1, nodes.addNodeTable("rig", "", 1, 2, "hybrid", ""));
		int left = nodes.addNode("sensor", new NodeData("left", "a temperature sensor", 0));
		int right = nodes.addNode("sensor", new NodeData("right", "a temperature sensor", 0));
		int top = nodes.addNode("sensor", new NodeData("top", "", 0));
		int bottom = nodes.addNode("sensor", new NodeData("bottom", "", 0));
		int front = nodes.addNode("sensor", new NodeData("front", "", 0));
		int back = nodes.addNode("sensor", new NodeData("back", "", 0));
		int lost = nodes.addNode("probe", new NodeData("lost", "a lost probe", 0));
		// rig groups left and top, and ghost groups bottom and left, so both groups share left.
		int rig = nodes.defineHybrid("rig", new NodeData(), Arrays.asList(left, top));
		int ghost = nodes.defineHybrid("rig", new NodeData(), Arrays.asList(bottom, left));
		EdgeRepository edges = new EdgeRepository();
		edges.addAspect("measures", "", "", "1");
		// This edge starts at right, which is folded into left later, so the checks after cleaning
		// expect it to start at left.
		edges.addEdge("measures", new EdgeData(0, right, bottom, EdgeDirection.PARENT_TO_CHILD));

		// mistakes made by hand: a node row, a group member and a hybrid row go missing
		assertTrue(nodes.deleteNode("ai_node_probe", nodes.getVertex(lost).getSubId()));
		int rigGid = nodes.getNode(rig).get("gid", Integer.class);
		int ghostGid = nodes.getNode(ghost).get("gid", Integer.class);
		try (IConn conn = new Conn()) {
			// Dropping top from rig's group breaks rig, and deleting ghost's hybrid row leaves a
			// group with no hybrid behind it.
			conn.executeUpdate("DELETE FROM ai_bitmap_group WHERE gid = " + rigGid + " AND uid = " + top);
			conn.executeUpdate("DELETE FROM ai_hybrid_rig WHERE gid = " + ghostGid);
		}
		// Only lost and left are kept, so left, whose row still exists, must not be reported.
		assertEquals(Arrays.asList(lost), nodes.getMissedNodes().stream().filter(u -> u == lost || u == left)
				.collect(Collectors.toList()));
		assertTrue(CleanNodeUtils.getMissedNodes().contains(lost));
		// a node table that cannot be read reports none of its nodes as missed
		assertEquals(1, nodes.addNodeTable("gauge", "", 1, 1, "node", ""));
		int gauge = nodes.addNode("gauge", new NodeData("gauge", "a pressure gauge", 0));
		try (IConn conn = new Conn()) {
			conn.executeUpdate("DROP TABLE ai_node_gauge");
			assertFalse(nodes.getMissedNodes().contains(gauge));
			// The table is recreated on the same connection with the sensor layout so that later
			// steps still find a gauge table.
			conn.executeUpdate("CREATE TABLE ai_node_gauge LIKE ai_node_sensor");
		}
		// The map holds rig under its gid but not ghost, whose hybrid row was deleted.
		Map<Integer, Integer> gidNid = CleanNodeUtils.gethybirdGidNidMap();
		assertEquals(Integer.valueOf(rig), gidNid.get(rigGid));
		assertFalse(gidNid.containsKey(ghostGid));
		Set<Integer> broken = CleanNodeUtils.getBrokenNodes();
		assertTrue(broken.contains(rig));
		// the group of the lost hybrid row is dropped
		assertFalse(new BitGroup().getBitmapGid().contains(ghostGid));

		// members are numbered afresh in their present order
		int pair = nodes.defineHybrid("rig", new NodeData(), Arrays.asList(top, left, front, back));
		int pairGid = nodes.getNode(pair).get("gid", Integer.class);
		try (IConn conn = new Conn()) {
			// This scales the sequences to 10, 20, 30 and 40 and writes a wrong dimension, so the
			// correction must renumber them 1 to 4.
			conn.executeUpdate("UPDATE ai_bitmap_group SET seq_index = seq_index * 10, dimension = 3 WHERE gid = " + pairGid);
		}
		CleanNodeUtils.correctGroupBitmapSequence();
		assertEquals(Map.of(top, 1, left, 2, front, 3, back, 4), new BitGroup().getGroupBitmap().stream()
				.filter(b -> b.getGid() == pairGid).collect(Collectors.toMap(GroupBitmap::getUid, GroupBitmap::getSequence)));

		// the same description twice: the later node is folded into the first, blank ones stay
		CleanNodeUtils.cleanNodeTableDuplicate("sensor");
		// right has the same description as left but was added later, so its node row and hash
		// entry are gone while left stays.
		assertNull(nodes.getNode(right));
		assertNull(new UniHash().findByUid(right));
		for (int i = 0; i < 41; i++) // more calls than the pool holds connections
			assertFalse(CleanNodeUtils.getMissedNodes().contains(right));
		assertEquals("bottom", nodes.getNode(bottom).getName());
		assertEquals("top", nodes.getNode(top).getName());
		try (IConn conn = new Conn()) {
			// Neighbours are read with the caller's open connection, and bottom appearing here
			// shows the edge from right now starts at left.
			assertEquals(Arrays.asList(bottom), edges.getNeighbourFromUid(left, "ai_aspect_measures", conn));
		}
		assertEquals(1, edges.findEdgeBetween(left, bottom).size());
		// cleaning runs again, also on a table holding a missed node
		CleanNodeUtils.cleanNodeTableDuplicate("sensor");
		CleanNodeUtils.cleanNodeTableDuplicate("probe");

		// two hash entries with one long encoding
		try (IConn conn = new Conn()) {
			// Bottom is given the same encodings as top, so the two entries now share one long
			// encoding.
			new UniHash().nonCommitUpdate(conn, new UniHashEntry(bottom, "(" + top + ")", "(" + top + ")", String.valueOf(top)));
		}
		CleanNodeUtils.cleanDuplicate();
		// Of the two uids, the larger one loses its node row.
		assertNull(nodes.getNode(Math.max(top, bottom)));
	}

	@Test
	void bulkLoadersReturnOneResultPerUid() throws Exception {
		// Each uid is created here, and 999999 stands for a uid with no row.
		assertEquals(1, nodes.addNodeTable("valve", "", 1, 1, "node", ""));
		int a = nodes.addNode("valve", new NodeData("inlet", "the inlet valve", 0));
		int b = nodes.addNode("valve", new NodeData("outlet", "the outlet valve", 0));
		// The dictionary word is indexed for a only, so b has no plain-text description.
		int did = new DictRepository().dict("English").putWord("valve");
		new DictZindex().addDictIndex(a, did);

		// Although b is passed first, the vertices come back as a then b, and the uid without a
		// row is skipped.
		List<BaseVertex> vertices = DBMapReduceQueryUtil.initVertices(Arrays.asList(b, a, 999999));
		assertEquals(Arrays.asList(a, b), vertices.stream().map(BaseVertex::getUid).collect(Collectors.toList()));
		assertEquals(Map.of(a, "valve"), DBMapReduceQueryUtil.initPlainTextDesc(Arrays.asList(a, b)));
		// Only the two known uids get hash entries, and each short encoding is the uid in
		// parentheses.
		Map<Integer, UniHashEntry> entries = DBMapReduceQueryUtil.initUniHashEntries(Arrays.asList(a, b, 999999), new UniHash());
		assertEquals(new HashSet<>(Arrays.asList(a, b)), entries.keySet());
		assertEquals("(" + b + ")", entries.get(b).getShortEncoding());
	}
}
