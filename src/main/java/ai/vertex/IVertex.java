package ai.vertex;

/**
 * Every vertex gives one string key so the parse tree can print it.
 */
public interface IVertex {
	/**
	 * when a unique/created node was printed in the ParseTree, the node's hash
	 * code might be node id, name or description.
	 */
	public String getHash();
}
