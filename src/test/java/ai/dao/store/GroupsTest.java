/*
 * Checks NodeRepository's grouping features against the database reached through Conn: categories
 * that collect node tables, hybrids whose members are ordered node uids, and sets whose members
 * share one set id. Each test builds its own tables with addNodeTable and its nodes with addNode.
 * It then checks the results both through the repository and straight through the bitmap and index
 * classes. JUnit makes a fresh repository for each test, but tables and rows stay in the shared
 * database, so an alias already taken elsewhere would make the addNodeTable assertions fail.
 */
package ai.dao.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.subindex.impl.SubCategory;
import ai.index.unindex.impl.UniHash;
import ai.mapping.bitmap.GroupBitmap;
import ai.mapping.bitmap.impl.BitCategory;
import ai.mapping.bitmap.impl.BitGroup;
import ai.utils.bitmap.ListSet;
import ai.vertex.BaseVertex;
import ai.vertex.node.NodeData;
import ai.vertex.set.BaseSet;
import ai.vertex.set.impl.Compare;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class GroupsTest {
	private final NodeRepository repo = new NodeRepository();

	@Test
	void categoriesGroupNodeTables() throws Exception {
		int medical = repo.addCategory("medical", "medical tables", "ai.Medical");
		assertTrue(medical > 0);
		// A second category of the same name is refused with -8, the same code addNodeCategory
		// gives below for a repeated link.
		assertEquals(-8, repo.addCategory("medical", "again", "ai.Medical"));
		assertEquals(1, repo.addNodeTable("organ", "", 1, 1, "node", "medical"));
		// An unknown category name fails with -1, while an empty name creates the table outside
		// every category.
		assertEquals(-1, repo.addNodeTable("cell", "", 1, 1, "node", "no such category"));
		assertEquals(1, repo.addNodeTable("tissue", "", 1, 1, "node", ""));
		int heart = repo.addNode("organ", new NodeData("heart", "pumps blood", 0));
		int skin = repo.addNode("tissue", new NodeData("skin", "covers the body", 0));
		// Categories link tables, not nodes, so the table's sub index is read from one of its
		// vertices and passed as a string.
		String tissueId = String.valueOf(repo.getVertex(skin).getSubIndex());

		assertEquals(1, repo.addNodeCategory(tissueId, "medical"));
		assertEquals(-8, repo.addNodeCategory(tissueId, "medical"));
		assertEquals(new HashSet<>(Arrays.asList(heart, skin)), new HashSet<>(repo.findNodesByCategory("medical")));
		assertEquals(new HashSet<>(Arrays.asList("organ", "tissue")), new HashSet<>(repo.getAliases("medical")));
		assertEquals(2, repo.listSubTables("medical").size());

		// The copy takes over every table of medical, which is why anatomy reports both aliases.
		assertTrue(repo.duplicateCategory("anatomy", "a copy", "ai.Anatomy", "medical") > 0);
		assertEquals(2, repo.getAliases("anatomy").size());
		assertTrue(repo.addCategory("biology", "biology tables", "ai.Biology") > 0);
		// Moving tissue leaves organ alone in medical and puts tissue alone in biology, as the
		// next two checks show.
		assertEquals(2, repo.updateNodeCategory(tissueId, "medical", "biology"));
		assertEquals(Arrays.asList("tissue"), repo.getAliases("biology"));
		assertEquals(Arrays.asList("organ"), repo.getAliases("medical"));
		// a table moves between category gids and back
		String medicalGid = String.valueOf(new SubCategory().getGIDByName("medical"));
		String biologyGid = String.valueOf(new SubCategory().getGIDByName("biology"));
		// updateGID takes the table id, then the new gid, then the old gid; the second call swaps
		// the last two to put tissue back in biology.
		assertTrue(new BitCategory().updateGID(tissueId, biologyGid, medicalGid));
		assertEquals(new HashSet<>(Arrays.asList("organ", "tissue")), new HashSet<>(repo.getAliases("medical")));
		assertTrue(new BitCategory().updateGID(tissueId, medicalGid, biologyGid));
		// a table in both categories stays once in the merged one
		assertEquals(1, repo.addNodeCategory(String.valueOf(repo.getVertex(heart).getSubIndex()), "biology"));
		assertEquals(4, repo.mergeCategory("medical", "biology"));
		assertEquals(2, new BitCategory().getSubIDByGID(new SubCategory().getGIDByName("medical")).size());
		assertEquals(3, repo.deleteNodeCategory(tissueId, "medical"));
		// Once the link is gone, a second delete finds nothing and gives -1.
		assertEquals(-1, repo.deleteNodeCategory(tissueId, "medical"));
		assertEquals(3, repo.deleteCategory("anatomy"));
		// deleteCategory accepts the id returned by addCategory as well as a name; after that the
		// name lookup fails with -1.
		assertEquals(3, repo.deleteCategory(medical));
		assertEquals(-1, repo.deleteCategory("medical"));
	}

	@Test
	void hybridsGroupTheirChildrenInOrder() throws Exception {
		assertEquals(1, repo.addNodeTable("part", "", 1, 1, "node", ""));
		assertEquals(1, repo.addNodeTable("assembly", "", 1, 2, "hybrid", ""));
		int wheel = repo.addNode("part", new NodeData("wheel", "a round part", 0));
		int axle = repo.addNode("part", new NodeData("axle", "a rod", 0));
		int bolt = repo.addNode("part", new NodeData("bolt", "a fastener", 0));

		// defineHybrid takes member uids in order; the NodeData passed is empty, and the hybrid's
		// description is built from its members below.
		int cart = repo.defineHybrid("assembly", new NodeData(), Arrays.asList(wheel, axle));
		assertTrue(cart > 0);
		// The same ordered members give back the existing hybrid's uid instead of a new one.
		assertEquals(cart, repo.defineHybrid("assembly", new NodeData(), Arrays.asList(wheel, axle)));
		// A member uid with no node behind it is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> repo.defineHybrid("assembly", new NodeData(), Arrays.asList(wheel, 999999)));
		// With wheel 3 and axle 4 the short encoding is "(3)(4)" and the brief one "3,4"; the
		// description joins the members' descriptions with a space.
		assertEquals("(" + wheel + ")(" + axle + ")", new UniHash().findByUid(cart).getShortEncoding());
		assertEquals(wheel + "," + axle, new UniHash().findByUid(cart).getBriefEncoding());
		assertEquals("a round part a rod", repo.getNode(cart).getDesc());
		// getParentHybird gives the hybrids that hold a member directly.
		assertEquals(Arrays.asList(cart), repo.getParentHybird(Arrays.asList(axle)));

		int vehicle = repo.defineHybrid("assembly", new NodeData(), Arrays.asList(cart, bolt));
		// A hybrid member is wrapped whole, so with cart "(3)(4)" and bolt 5 the long encoding is
		// "((3)(4))(5)".
		assertEquals("((" + wheel + ")(" + axle + "))(" + bolt + ")", new UniHash().findByUid(vehicle).getLongEncoding());
		// getUpperHybird climbs every level: wheel is in cart directly and in vehicle through
		// cart.
		List<Integer> upper = repo.getUpperHybird(Arrays.asList(wheel)).stream().map(BaseVertex::getUid)
				.collect(Collectors.toList());
		assertEquals(new HashSet<>(Arrays.asList(cart, vehicle)), new HashSet<>(upper));

		NodeData regrouped = new NodeData();
		regrouped.set("comments", "three parts");
		// updateHybrid keeps the uid and replaces the member list, order included; bolt then sits
		// in both cart and vehicle.
		assertEquals(cart, repo.updateHybrid(cart, regrouped, Arrays.asList(axle, wheel, bolt)));
		assertEquals("(" + axle + ")(" + wheel + ")(" + bolt + ")", new UniHash().findByUid(cart).getShortEncoding());
		assertEquals(new HashSet<>(Arrays.asList(cart, vehicle)), new HashSet<>(repo.getParentHybird(Arrays.asList(bolt))));
		// a member leaves its group, the later ones move up
		int cartGid = repo.getNode(cart).get("gid", Integer.class);
		try (IConn conn = new Conn()) {
			// removeFromGroup works on a connection that the caller opens and closes.
			new BitGroup().removeFromGroup(cartGid, wheel, conn);
		}
		assertEquals(Map.of(axle, 1, bolt, 2), new BitGroup().getGroupBitmap().stream().filter(b -> b.getGid() == cartGid)
				.collect(Collectors.toMap(GroupBitmap::getUid, GroupBitmap::getSequence)));

		// Deleting vehicle drops its hash entry and its link from bolt, and a second delete gives
		// -1.
		assertEquals(vehicle, repo.deleteHybrid(vehicle));
		assertNull(new UniHash().findByUid(vehicle));
		assertEquals(Arrays.asList(cart), repo.getParentHybird(Arrays.asList(bolt)));
		assertEquals(-1, repo.deleteHybrid(vehicle));
	}

	@Test
	void setsKeepTheirMembersInOrder() throws Exception {
		// The "set" kind puts the rows in ai_set_team, the table that deleteNode names further
		// down.
		assertEquals(1, repo.addNodeTable("team", "", 1, 3, "set", ""));
		List<Integer> uids = repo.addSet("team",
				Arrays.asList(new NodeData("ann", "first", 0), new NodeData("bob", "second", 0), new NodeData("cid", "third", 0)));
		assertEquals(3, uids.size());
		// Each member vertex is a BaseSet carrying the sid of its set, read here from the first
		// member.
		int sid = ((BaseSet) repo.getVertex(uids.get(0))).getSid();
		// getSet and ListSet both keep insertion order, ann, bob, cid.
		assertEquals(Arrays.asList("ann", "bob", "cid"), names(repo.getSet(sid)));
		assertEquals(Arrays.asList("ann", "bob", "cid"),
				new ListSet().getSetFromSid(sid).stream().map(BaseSet::getName).collect(Collectors.toList()));
		// a new set may reuse a member
		assertEquals(uids.get(0), repo.addSet("team", Arrays.asList(new NodeData("ann", "again", 0), new NodeData("dan", "fourth", 0))).get(0));
		// An unknown alias puts -2 in the result list instead of throwing.
		assertEquals(-2, repo.addSet("no_such_alias", Arrays.asList(new NodeData("x", "y", 0))).get(0).intValue());
		try (IConn conn = new Conn()) {
			// The delegate works inside the caller's connection, and with autocommit off the
			// commit below decides when the delete is saved.
			conn.setAutoCommit(false);
			assertEquals(uids.get(1).intValue(), repo.deleteSetDelegate(conn, uids.get(1)));
			conn.commit();
		}
		assertEquals(Arrays.asList("ann", "cid"), names(repo.getSet(sid)));
		// a set row gone from its table gives no vertex
		assertTrue(repo.deleteNode("ai_set_team", repo.getVertex(uids.get(2)).getSubId()));
		assertNull(repo.getVertex(uids.get(2)));

		Compare less = new Compare("less");
		less.symbol = "<";
		// Compare rows are saved directly; saveNode gives the first one a uid and a new set id.
		assertTrue(less.saveNode() > 0);
		assertTrue(less.getSetId() > 0);
		Compare more = new Compare("more");
		// Joining an existing set needs its set id and a position; sequence 2 puts more after
		// less.
		more.setSetId(less.getSetId());
		more.setSequence(2);
		assertTrue(more.saveNode() > 0);
		List<BaseSet> set = new ListSet().getSetFromSid(less.getSetId());
		assertEquals(Arrays.asList("less", "more"), set.stream().map(BaseSet::getName).collect(Collectors.toList()));
		// The symbol field survives the round trip, so it is stored with the row.
		assertEquals("<", ((Compare) set.get(0)).symbol);
		// the rows carry their set's sid
		List<BaseSet> items = less.dumpItemsWithSid(less.getSetId());
		assertEquals(2, items.size());
		assertEquals("<", ((Compare) items.get(0)).symbol);
		assertEquals(less.getNode_id(), items.get(0).getNode_id());
		assertEquals(less.getSetId(), ((BaseSet) repo.getVertex(more.getUid())).getSid());
	}

	/**
	 * Keeps getSet's order so the checks compare sequences, not sets.
	 */
	private static List<String> names(List<NodeData> nodes) {
		return nodes.stream().map(NodeData::getName).collect(Collectors.toList());
	}
}
