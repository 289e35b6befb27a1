/*
 * Base for graph vertices: each instance carries a uid from UniNode plus a sub-aspect join value
 * and a sub-aspect table index, while static methods forward lookups to one shared NodeRepository.
 * Identity rests on the uid alone, so toString, hashCode and equals agree for any two vertices of
 * the same concrete class.
 */
package ai.vertex;

import ai.dao.store.NodeRepository;
import ai.index.unindex.impl.UniNode;
import ai.vertex.node.NodeData;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseVertex extends UniNode implements IVertex {
	/**
	 * One repository shared by every vertex class; the static lookups here and the hybrid writes
	 * in BaseHybrid all go through it.
	 */
	protected static final NodeRepository repository = new NodeRepository();

	private BigInteger subAspectJoin = BigInteger.ZERO;

	private String sub_aspect_table_index = "";

	/**
	 * Returns the value just stored, so callers can assign and read in one expression.
	 */
	public String setSubAspecTableIndex(String sub_aspect_index) {
		this.sub_aspect_table_index = sub_aspect_index;
		return this.sub_aspect_table_index;
	}

	public String getSubAspecTableIndex() {
		return this.sub_aspect_table_index;
	}

	public abstract String getName();

	public abstract String getDesc();

	public BigInteger getSubAspectJoin() {
		return subAspectJoin;
	}

	public void setSubAspectJoin(BigInteger subAspectJoin) {
		this.subAspectJoin = subAspectJoin;
	}

	public static List<Integer> find(final String vertexKey) throws IOException {
		return repository.find(vertexKey);
	}

	public static Map<String, String> getAttributeInfo(final String alias) throws IOException {
		return repository.getAttributeInfo(alias);
	}

	public static NodeData getNodeByName(final String dataset, final String name) throws IOException {
		return repository.getNodeByName(dataset, name);
	}

	public static String getSubNodeTable(final int nid) {
		return repository.getSubNodeTable(nid);
	}

	public static String getNodeDesc(final int nid) {
		return repository.getDescByUid(nid);
	}

	public static Map<String, Set<Integer>> getNidByKeywords(final Set<String> keywordSet) {
		return repository.getNidByKeywords(keywordSet);
	}

	@Override
	public String toString() {
		return Integer.toString(this.getUid());
	}

	@Override
	public int hashCode() {
		// Example: uid 7 gives 31 * 1 + 7 = 38, so vertices equal by uid always hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + this.getUid();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a StubVertex and a hybrid node with the same uid are
		// not equal.
		if (getClass() != obj.getClass())
			return false;
		final BaseVertex other = (BaseVertex) obj;

		if (other.getUid() == this.getUid())
			return true;

		return false;
	}
}
