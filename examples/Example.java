import ai.dao.asynchron.PooledPhrase;
import ai.dao.asynchron.ShingleSentencePool;
import ai.dao.store.EdgeRepository;
import ai.dao.store.NodeRepository;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.vertex.node.NodeData;

/**
 * Back end as a caller uses it: a node table, an aspect, two nodes, an edge, and a sentence pool.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		NodeRepository nodes = new NodeRepository();
		EdgeRepository edges = new EdgeRepository();

		// 1 when created, a negative code when the table is already there
		System.out.println("node table: " + nodes.addNodeTable("illness", "", 1, 1, "node", ""));
		System.out.println("aspect: " + edges.addAspect("illness_sign", "", "", "1"));

		int flu = nodes.addNode("illness", new NodeData("flu", "influenza", 0));
		int fever = nodes.addNode("illness", new NodeData("fever", "a high temperature", 0));
		int eid = edges.addEdge("illness_sign", new EdgeData(0, flu, fever, EdgeDirection.PARENT_TO_CHILD));
		EdgeData edge = edges.getEdge(eid);
		System.out.println("edge " + eid + ": " + nodes.getNode(edge.getParentId()).getName() + " "
				+ edge.getDirection() + " " + nodes.getNode(edge.getChildId()).getName());

		ShingleSentencePool pool = new ShingleSentencePool(10);
		pool.putIfAbsent(java.util.Arrays.asList(new PooledPhrase(3, "flu brings fever")));
		PooledPhrase taken = pool.take();
		System.out.println("taken from the pool: " + (taken == null ? "nothing left" : taken.getText()));
	}
}
