package ai.dao.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.edge.impl.EdgeFinder;
import ai.edge.impl.EdgeNeighbour;
import ai.index.subindex.impl.SubAspect;
import ai.index.subindex.impl.SubHash;
import ai.index.unindex.impl.UniNode;
import ai.mapping.meta.impl.Attributes;
import ai.mapping.meta.impl.Relations;
import ai.vertex.node.NodeData;

import java.math.BigInteger;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class EdgesTest {
	private final NodeRepository nodes = new NodeRepository();
	private final EdgeRepository edges = new EdgeRepository();

	private int[] threeNodes(String alias) throws Exception {
		assertEquals(1, nodes.addNodeTable(alias, "", 1, 1, "node", ""));
		return new int[] { nodes.addNode(alias, new NodeData(alias + "_a", "first " + alias, 0)),
				nodes.addNode(alias, new NodeData(alias + "_b", "second " + alias, 0)),
				nodes.addNode(alias, new NodeData(alias + "_c", "third " + alias, 0)) };
	}

	private static EdgeData edge(int parent, int child) {
		return new EdgeData(0, parent, child, EdgeDirection.PARENT_TO_CHILD);
	}

	@Test
	void aspectsAndRelationVocabulary() throws Exception {
		assertEquals("切面添加成功!", edges.addAspect("cause_symptom", "", "", "1"));
		assertEquals("切面已经存在!", edges.addAspect("cause_symptom", "", "", "1"));
		int[] n = threeNodes("agent");
		edges.addEdge("cause_symptom", edge(n[0], n[1]));
		edges.addEdge("cause_symptom", edge(n[0], n[2]));
		assertEquals(new HashSet<>(Arrays.asList(n[0], n[1], n[2])),
				edges.findNodesByAspect("ai_aspect_cause_symptom", 0, 10));
		assertEquals(2, edges.findAllEdgeByAspect("cause_symptom").size());
		assertEquals(2, edges.getLinesByAspect("ai_aspect_cause_symptom", 0, 10).size());
		assertEquals(3, edges.findAllNodeByAspect("cause_symptom").length);
		// a table that is already there is not registered as a new aspect
		assertEquals("抱歉，添加失败！", new SubAspect().addAspect("ai_unindex_node", "", "1"));
		assertFalse(new SubAspect().checkAspectExist("ai_unindex_node"));
		// hash bits follow their table; a sub table without one has no bit
		SubHash hash = new SubHash();
		assertTrue(hash.add(100, 70));
		assertEquals(Arrays.asList(70), hash.getSubIDs(Arrays.asList(100)));
		assertTrue(hash.setSubID(100, 71));
		assertEquals(Arrays.asList(71), hash.getSubIDs(Arrays.asList(100)));
		try (IConn conn = new Conn()) {
			assertEquals(BigInteger.ZERO, hash.getHashInteger(999999, conn));
			conn.executeUpdate("DELETE FROM ai_subindex_hash WHERE hash_id = 100");
		}

		Relations relations = new Relations();
		assertFalse(relations.checkNameExists("part_whole", "部分"));
		assertTrue(relations.addRelation("part_whole", "部分", "a part\nof a whole", "1", "").length() > 0);
		assertTrue(relations.list2json(relations.listRelation()).contains("a part\\u000aof a whole"));
		assertTrue(relations.checkNameExists("part_whole", "部分"));
		assertTrue(relations.listRelation().stream().anyMatch(r -> "part_whole".equals(r.getName())));
		assertEquals("name", new Attributes().listAttributes().get(0).getName());
	}

	@Test
	void edgesAreAddedUpdatedMovedAndDeletedWithNodeBits() throws Exception {
		edges.addAspect("treats", "", "", "2");
		edges.addAspect("prevents", "", "", "2");
		int[] n = threeNodes("remedy");
		assertThrows(IllegalArgumentException.class, () -> edges.addEdge("no_such_aspect", edge(n[0], n[1])));
		int eid = edges.addEdge("treats", edge(n[0], n[1]));
		assertTrue(eid > n[2]);
		assertEquals(eid, edges.addEdge("treats", edge(n[0], n[1])));
		assertEquals(Arrays.asList(eid + 1), edges.addEdges("treats", Arrays.asList(edge(n[1], n[2]))));
		BigInteger treatsBit = new BigInteger(new UniNode().getAidByUid(n[0]));
		assertEquals(1, treatsBit.bitCount());

		EdgeData data = edges.getEdge(eid);
		assertEquals(n[1], data.getChildId());
		assertEquals(n[0], data.getParentId());
		assertEquals("remedy_a->remedy_b", data.get("comments", String.class));
		assertEquals(eid, edges.findEdgeByEid(eid).getUid());

		// a changed end takes the bit along, and absent columns keep their values
		int spare = nodes.addNode("remedy", new NodeData("remedy_d", "fourth remedy", 0));
		assertEquals(eid, edges.updateEdge(eid, edge(n[0], spare)));
		assertEquals(Arrays.asList(eid), edges.findEdgeBetween(n[0], spare));
		edges.incrementEdgeWeight(eid, 1, 2);
		assertArrayEquals(new int[] { 1, 2 }, edges.getWeightByUID(n[0], spare, "ai_aspect_treats"));

		EdgeData changed = edge(n[0], n[2]);
		changed.set("desc", "a stronger link");
		assertEquals(eid, edges.updateEdge(eid, changed));
		assertEquals(Arrays.asList(eid), edges.findEdgeBetween(n[0], n[2]));
		assertEquals("0", new UniNode().getAidByUid(spare));

		edges.migrateEdge(Collections.singletonMap(eid, "prevents"));
		assertEquals("a stronger link", edges.getEdge(eid).get("desc", String.class));
		for (int i = 0; i < 41; i++) // more calls than the pool holds connections
			edges.migrateEdge(Collections.emptyMap());
		BigInteger both = new BigInteger(new UniNode().getAidByUid(n[0]));
		assertEquals(1, both.bitCount());
		assertFalse(both.equals(treatsBit));
		assertEquals(2, new BigInteger(new UniNode().getAidByUid(n[2])).bitCount());

		int treatsId = edges.findEdgeByEid(eid + 1).getSubIndexInfo().getSubID();
		assertEquals(3, edges.deleteEdge(eid));
		assertNull(edges.getEdge(eid));
		assertEquals("0", new UniNode().getAidByUid(n[0]));
		assertEquals(1, new BigInteger(new UniNode().getAidByUid(n[2])).bitCount());
		assertEquals(3, edges.deleteEdge(String.valueOf(n[1]), String.valueOf(n[2]), String.valueOf(treatsId)));
		assertEquals("0", new UniNode().getAidByUid(n[2]));
	}

	@Test
	void weightsIncrementPerEdgeAndBetweenNodes() throws Exception {
		edges.addAspect("feeds", "", "", "2");
		int[] n = threeNodes("eater");
		int eid = edges.addEdge("feeds", edge(n[0], n[1]));
		edges.getEdge(eid);
		edges.incrementEdgeWeight(eid, 2, 3);
		assertArrayEquals(new int[] { 2, 3 }, edges.getWeightByUID(n[0], n[1], "ai_aspect_feeds"));
		assertEquals(Integer.valueOf(2), edges.getEdge(eid).get("parent_weight", Integer.class));
		edges.incrementEdgeWeights(Collections.singletonMap(eid, new ImmutablePair<>(1, 1)));
		for (int i = 0; i < 41; i++)
			edges.incrementEdgeWeights(Collections.singletonMap(eid, new ImmutablePair<>(0, 0)));
		assertEquals(eid, edges.incrementEdgeBetween("feeds", n[0], n[1], 1, 0));
		assertEquals(Arrays.asList(eid), edges.incrementEdgeBetween(n[0], n[1], 1, 0));
		assertArrayEquals(new int[] { 5, 4 }, edges.getWeightByUID(n[0], n[1], "ai_aspect_feeds"));
		assertEquals(-1, edges.incrementEdgeBetween("feeds", n[1], n[2], 1, 1));

		Pair<Integer, Boolean> added = edges.addOrIncrementEdge("feeds", edge(n[1], n[2]), 1, 1);
		assertTrue(added.getRight());
		Pair<Integer, Boolean> incremented = edges.addOrIncrementEdge("feeds", edge(n[1], n[2]), 1, 1);
		assertEquals(added.getLeft(), incremented.getLeft());
		assertFalse(incremented.getRight());
		int subID = edges.findEdgeByEid(eid).getSubIndexInfo().getSubID();
		Map<Pair<Integer, Integer>, Pair<Integer, Integer>> weights = edges.getWeightByTable(subID, "ai_aspect_feeds");
		assertEquals(new ImmutablePair<>(5, 4), weights.get(new ImmutablePair<>(n[0], n[1])));
		assertEquals(new ImmutablePair<>(1, 1), weights.get(new ImmutablePair<>(n[1], n[2])));
		assertEquals(EdgeDirection.PARENT_TO_CHILD,
				edges.getDirectWeightByTable(subID, "ai_aspect_feeds").get(new ImmutablePair<>(n[0], n[1])).getMiddle());
		// the reverse of an existing edge is added
		assertTrue(edges.addOrIncrementEdge("feeds", edge(n[1], n[0]), 1, 1).getRight());
	}

	@Test
	void adjacencyIsReadBackFromTheGraph() throws Exception {
		edges.addAspect("leads_to", "", "", "1");
		int[] n = threeNodes("step");
		int first = edges.addEdge("leads_to", edge(n[0], n[1]));
		// the adjacency read first is dropped by later writes
		assertEquals(1, edges.edgeDataRelatingDetails(n[1]).values().iterator().next().size());
		assertEquals(Integer.valueOf(0), edges.edgeDataRelatingDetails(n[0]).values().iterator().next().iterator().next()
				.get("parent_weight", Integer.class));
		edges.addEdge("leads_to", edge(n[1], n[2]));
		assertEquals(2, edges.edgeDataRelatingDetails(n[1]).values().iterator().next().size());
		edges.incrementEdgeWeight(first, 1, 1);
		assertEquals(Integer.valueOf(1), edges.edgeDataRelatingDetails(n[0]).values().iterator().next().iterator().next()
				.get("parent_weight", Integer.class));

		assertEquals(1, edges.edgesRelating(n[0]).size());
		assertEquals(2, edges.edgesRelating(n[1]).size());
		assertEquals(Arrays.asList(first), edges.findEdgeBetween(n[0], n[1]));
		try (IConn conn = new Conn()) {
			assertEquals(2, edges.getEdgeDataByNid(n[1], "ai_aspect_leads_to", conn).size());
			assertEquals(Arrays.asList(n[2]), edges.getNeighbourFromUid(n[1], "ai_aspect_leads_to", conn));
			assertEquals(Arrays.asList(n[0]), edges.getNeighbourToUid(n[1], "ai_aspect_leads_to", conn));
			assertTrue(edges.getEdgeDataByNid(n[1], "ai_aspect_leads_to", EdgeDirection.BOTH_DIRECTION, conn).isEmpty());
		}
		List<EdgeNeighbour> flat = edges.getEdgeNeighbour(Arrays.asList(n[1]), "ai_aspect_leads_to", false);
		assertEquals(Arrays.asList(n[1], n[2], n[0]), flat.get(0).getNeighbourList());
		List<EdgeNeighbour> deep = edges.getEdgeNeighbour(Arrays.asList(n[2]), "ai_aspect_leads_to", true);
		assertEquals(Arrays.asList(n[2], n[1], n[0]), deep.get(0).getNeighbourList());

		Map<Integer, Map<Integer, Double>> weights = EdgeFinder.getAllWeightMap(Arrays.asList(n[0], n[1], n[2]));
		assertTrue(weights.containsKey(n[0]) && weights.get(n[0]).containsKey(n[1]));
		assertEquals(Arrays.asList(first), EdgeFinder.generatePaths(n[0], Arrays.asList(n[0], n[1])).stream()
				.map(EdgeData::getUID).collect(java.util.stream.Collectors.toList()));
		assertEquals(2, EdgeFinder.generatePaths(n[1], Arrays.asList(n[0], n[1], n[2])).size());

		// the node that takes the edges over gets the aspect's bit
		int fresh = nodes.addNode("step", new NodeData("step_d", "fourth step", 0));
		assertTrue(edges.updateParentUID("ai_aspect_leads_to", n[0], fresh));
		assertTrue(edges.updateChildUID("ai_aspect_leads_to", n[2], n[0]));
		assertEquals(Arrays.asList(first), edges.findEdgeBetween(fresh, n[1]));
		try (IConn conn = new Conn()) {
			assertEquals(Arrays.asList(fresh), edges.getNeighbourToUid(n[1], "ai_aspect_leads_to", conn));
			assertEquals(Arrays.asList(n[0]), edges.getNeighbourFromUid(n[1], "ai_aspect_leads_to", conn));
		}
		// a cycle is walked once
		edges.addEdge("leads_to", edge(n[0], fresh));
		List<EdgeNeighbour> cycle = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> edges.getEdgeNeighbour(Arrays.asList(n[1]), "ai_aspect_leads_to", true));
		assertEquals(Arrays.asList(n[1], n[0], fresh), cycle.get(0).getNeighbourList());
	}
}
