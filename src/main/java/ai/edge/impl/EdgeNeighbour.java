package ai.edge.impl;

import java.util.List;

/**
 * Holds a node id and its neighbour ids; the list reference is stored as given, so later changes
 * to the caller's list show here.
 */
public class EdgeNeighbour {
	
	/** Unique identifier of the node */
	private int uid;
	
	/** List of neighbours' unique identifier falling to the given node */
	private List<Integer> neighbourList;

	/**
	 * Leaves neighbourList null until set.
	 */
	public EdgeNeighbour() {
		super();
	}

	public EdgeNeighbour(int uid, List<Integer> neighbourList) {
		super();
		this.uid = uid;
		this.neighbourList = neighbourList;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public List<Integer> getNeighbourList() {
		return neighbourList;
	}

	public void setNeighbourList(List<Integer> neighbourList) {
		this.neighbourList = neighbourList;
	}

	@Override
	public String toString() {
		return "EdgeNeighbour [uid=" + uid + ", neighbourList=" + neighbourList + "]";
	}

}
