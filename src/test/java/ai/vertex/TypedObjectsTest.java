/*
 * Tests the typed node, set and aspect classes, each saving itself with saveNode, which returns
 * the new uid or -1 when its table refuses the row. Saved nodes are read back through
 * NodeRepository.getVertex, which yields the matching subclass, and through each class's own name
 * queries. The second test links nodes with aspect edges and checks their unique index rows, their
 * comments and the aspect bits kept in a node's aid. Both tests share one repository and database,
 * so names such as cd and home must not collide across them.
 */
package ai.vertex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.aspect.BaseAspect;
import ai.aspect.impl.CommandLine;
import ai.aspect.impl.PubAsp;
import ai.aspect.impl.TargetContent;
import ai.aspect.impl.TotalitySubtype;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.EdgeRepository;
import ai.dao.store.NodeRepository;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.index.subindex.impl.SubNode;
import ai.index.unindex.impl.UniEdge;
import ai.index.unindex.impl.UniNode;
import ai.vertex.node.NodeData;
import ai.vertex.node.impl.Action;
import ai.vertex.node.impl.Argument;
import ai.vertex.node.impl.Command;
import ai.vertex.node.impl.CommandNode;
import ai.vertex.node.impl.DefaultNodeImpl;
import ai.vertex.node.impl.Measure;
import ai.vertex.node.impl.Message;
import ai.vertex.node.impl.NodeTotal;
import ai.vertex.node.impl.Target;
import ai.vertex.set.impl.Status;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TypedObjectsTest {
	private final NodeRepository repo = new NodeRepository();

	@Test
	void typedNodeHelpersAddListQueryUpdateAndDelete() throws Exception {
		int ls = new Command("ls", "list the files").saveNode();
		assertTrue(ls > 0);
		Command loaded = (Command) repo.getVertex(ls);
		assertEquals("list the files", loaded.getDesc());
		// The loaded command carries the sub index registered for the command table.
		assertEquals(SubNode.getSubIndex(Command.Table_Name), loaded.getSubIndex());
		assertTrue(Command.getAllCommand().contains("ls"));
		assertTrue(new Command().updateArg("ls", "list everything"));
		assertEquals("list everything", new Command().getCmdDesByName("ls"));
		assertTrue(new Command().delCmd("ls"));
		// Once the row is deleted, the id lookup answers with the string "-1".
		assertEquals("-1", Command.getCommandIdByName("ls"));
		int pwd = new Command("pwd").saveNode();
		// A command built from a name alone uses that name as its description.
		assertEquals("pwd", ((Command) repo.getVertex(pwd)).getDesc());
		// a row the table refuses is not indexed
		assertEquals(-1, new Command("x".repeat(300), "too long").saveNode());
		// A status with an oversized name fails the same way.
		assertEquals(-1, new Status(0, "y".repeat(300), "too long").saveNode());

		Target target = new Target();
		Target fileTarget = new Target(0, "file", "a file");
		// The keyword group set before adding is written to its own column, which keywordGroup
		// reads back with raw SQL.
		fileTarget.setKeyword_group_id(5);
		assertTrue(target.addTarget(fileTarget));
		assertEquals(5, keywordGroup("ai_node_target", "file"));
		assertEquals("a file", target.queryOneByName("file").getDesc());
		// The target is rebuilt from the id found by name, so modifyDesc changes that row.
		Target file = new Target(target.queryIdByName("file"));
		assertTrue(file.modifyDesc("a plain file"));
		assertEquals("a plain file", target.queryOneByName("file").getDesc());
		assertTrue(new UniNode().addNewNode(new Target("file", "0")));

		Measure measure = new Measure();
		Measure weight = new Measure(0, "weight", "body weight", "70", "kg");
		weight.setKeyword_group_id(6);
		assertTrue(measure.addMeasure(weight));
		assertEquals(6, keywordGroup("ai_node_measure", "weight"));
		// The fifth constructor argument is stored as the unit that getMea returns.
		assertEquals("kg", measure.queryOneByName("weight").getMea());
		// Only weight is listed because height is saved after this call.
		assertEquals(Arrays.asList("weight"), measure.listMeasureName());
		// Saving through saveNode also stores the unit, as the next query shows.
		int height = new Measure(0, "height", "body height", "180", "cm").saveNode();
		assertEquals("height", repo.getVertex(height).getName());
		assertEquals("cm", measure.queryOneByName("height").getMea());

		Status status = new Status();
		Status opened = new Status(0, "open", "not closed");
		opened.setKeyword_group_id(7);
		assertTrue(status.addStatus(opened));
		assertEquals(7, keywordGroup("ai_set_status", "open"));
		assertTrue(status.listStatusName().contains("open"));
		Status open = status.queryOneByName("open");
		assertEquals("not closed", open.getDesc());
		// The id found by name and the node id of the loaded status agree.
		assertEquals(status.queryIdByName("open"), open.getNode_id());
		assertTrue(new UniNode().addNewNode(new Status("open", "0")));
		Status shut = new Status(0, "shut", "closed");
		int shutUid = shut.saveNode();
		assertEquals("shut", repo.getVertex(shutUid).getName());
		// Dumping by the set id of shut yields only the description of shut.
		assertEquals(Arrays.asList("closed"), status.dumpItemsWithSid(shut.getSetId()).stream().map(BaseVertex::getDesc)
				.collect(Collectors.toList()));

		int run = new Action("run", "start a program").saveNode();
		assertTrue(repo.getVertex(run) instanceof Action);
		// an empty bitmask is "0"
		assertTrue(new UniNode().addNewNode(new Action("run", "")));
		// The uid is looked up by name and its aid read back.
		assertEquals("0", new UniNode().getAidByUid(new UniNode().getUidByName("run")));
		int flag = new Argument("-l", "long listing").saveNode();
		assertEquals("-l", ((Argument) repo.getVertex(flag)).getName());
		try (IConn conn = new Conn()) {
			// The argument is rebuilt from its sub id and added on a connection the caller opens
			// and closes.
			assertTrue(new CommandNode().addNewNode(new Argument(((Argument) repo.getVertex(flag)).getSubId()), conn));
		}
		assertEquals(1, repo.addNodeTable("gadget", "", 1, 1, "node", ""));
		// The gadget table has no typed class, so the vertex comes back as a DefaultNodeImpl.
		DefaultNodeImpl gadget = (DefaultNodeImpl) repo.getVertex(repo.addNode("gadget", new NodeData("lamp", "a lamp", 0)));
		gadget.setName("torch");
		// After renaming, saving returns a uid whose stored name is the new one.
		int torch = gadget.saveNode();
		assertEquals("torch", repo.getVertex(torch).getName());
		assertTrue(new NodeTotal().getAllNodeName(SubNode.getSubIndex("ai_node_action"), "ai_node_action").stream()
				.anyMatch(n -> "run".equals(n.getName())));
	}

	@Test
	void aspectObjectsSaveAndReadTheirEdges() throws Exception {
		int cd = new Command("cd", "change directory").saveNode();
		int home = new Argument("home", "the home folder").saveNode();
		// The "->" direction links cd and home in a command line carrying a comment.
		CommandLine line = new CommandLine(repo.getVertex(cd), repo.getVertex(home), "->", "go home");
		int eid = line.saveNode();
		assertTrue(eid > 0);
		// The unique edge index maps the line's sub index and edge id back to the same eid.
		assertEquals(eid, new UniEdge().getEid(line.getSubIndex(), line.getEdgeId()));
		// Reloaded by edge id, the comments name home first, then the direction, then cd.
		assertEquals("home-->cd", new CommandLine(line.getEdgeId()).getComments());
		assertEquals(new HashSet<>(Arrays.asList(cd, home)), line.getNodes());
		// The line's node set holds both ends, and cd has exactly one edge in this aspect.
		assertEquals(1, line.getEdges(cd).size());
		EdgeRepository edges = new EdgeRepository();
		// the ends get the aspect's bit, and the other aspects write their rows too
		assertEquals(Arrays.asList(eid), edges.findEdgeBetween(cd, home));
		int content = new TargetContent(repo.getVertex(cd), repo.getVertex(home), "->").saveNode();
		// The content aspect stores home as the child end.
		assertEquals(home, edges.getEdge(content).getChildId());
		// an edge with no direction has no comments to give
		assertEquals(-1, new CommandLine(cd, home, "-").saveNode());
		// nor does a row the aspect table refuses
		assertEquals(-1, new CommandLine(repo.getVertex(cd), repo.getVertex(home), "->", "d".repeat(6000)).saveNode());
		// Given an aspect table name and a uid, getAspects returns the command line that starts at
		// cd.
		BaseAspect found = new Message("no message").getAspects("ai_aspect_command_line", cd);
		assertEquals(home, found.getChildUid());
		int hello = new Message("hello").saveNode();
		Message message = (Message) repo.getVertex(hello);
		assertEquals("hello", message.getName());
		new CommandLine(message, repo.getVertex(home), "->", "say hello").saveNode();
		// Looked up by the line's sub index as a string, the message's aspects lead to home.
		assertEquals(Arrays.asList(home), message.getAspects(String.valueOf(line.getSubIndex())).stream()
				.map(BaseAspect::getChildUid).collect(Collectors.toList()));

		int whole = repo.addNode("command", new NodeData("shell", "a shell", 0));
		edges.addEdge("totality_subtype", new EdgeData(0, whole, cd, EdgeDirection.CHILD_TO_PARENT));
		// The edge is stored with whole as parent and cd as child, so whole is read back as the
		// parent.
		assertEquals(Arrays.asList(whole), new TotalitySubtype().getEdges(cd).stream().map(EdgeData::getParentId)
				.collect(Collectors.toList()));
		edges.addEdge("totality_subtype", new EdgeData(0, whole, home, EdgeDirection.CHILD_TO_PARENT));
		assertEquals(Arrays.asList(whole), new TotalitySubtype().getEdges(home).stream().map(EdgeData::getParentId)
				.collect(Collectors.toList()));

		PubAsp pub = new PubAsp(cd, whole, "->");
		// Two lines in the same aspect table use bit 7, one ending at whole and one at cd.
		assertTrue(pub.addLineInfo(pub, "ai_aspect_mutual_action", 7));
		PubAsp other = new PubAsp(home, cd, "->");
		assertTrue(other.addLineInfo(other, "ai_aspect_mutual_action", 7));
		assertTrue(pub.checkAspExist(pub, "ai_aspect_mutual_action"));
		// The aid of whole is captured while its bit is set, so the change after deletion can be
		// compared.
		String withBit = new UniNode().getAidByUid(whole);
		assertTrue(pub.deleteLineInfo(pub, "ai_aspect_mutual_action", 7));
		assertFalse(pub.checkAspExist(pub, "ai_aspect_mutual_action"));
		assertFalse(withBit.equals(new UniNode().getAidByUid(whole)));
		// the other line keeps its own index row
		assertEquals(cd, edges.getEdge(edges.findEdgeBetween(home, cd).iterator().next()).getChildId());
	}

	/**
	 * Reads keyword_group_id of the first row with the given name and fails the test when no row
	 * matches.
	 */
	private static int keywordGroup(String table, String name) throws Exception {
		try (IConn conn = new Conn(); ResultSet rs = conn.executeQuery("SELECT keyword_group_id FROM " + table + " WHERE name = '" + name + "'")) {
			assertTrue(rs.next());
			return rs.getInt(1);
		}
	}
}
