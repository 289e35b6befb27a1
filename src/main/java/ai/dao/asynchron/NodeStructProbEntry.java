package ai.dao.asynchron;

import java.util.List;

/**
 * <h1>NodeStructProbEntry</h1><br>
 * the local subclass
 */
public class NodeStructProbEntry extends StructProbEntry {
	
	/**
	 * Instantiates a new node struct prob entry.
	 */
	public NodeStructProbEntry() {
		super();
	}

	/**
	 * Instantiates a new node struct prob entry.
	 *
	 * @param encoding the encoding
	 * @param weight the weight
	 */
	public NodeStructProbEntry(String encoding, Double weight) {
		// The weight is stored as the conditional probability.
		this.setEncoding(encoding);
		this.setConditionalProb(weight);
	}

	/**
	 * "Nodes" is another name for the node set held by the parent class. Both accessors delegate
	 * to it.
	 */
	public List<Integer> getNodes() {
		return this.getNodeSet();
	}

	public void setNodes(List<Integer> nodes) {
		this.setNodeSet(nodes);
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "StructProbEntry [nodes=" + getNodes() + ", conditionalProb=" + getConditionalProb() + ", encoding="
				+ getEncoding() + "]";
	}
}
