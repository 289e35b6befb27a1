/*
 * Mutable record for one structure dictionary row: did, encoding, node and edge id collections,
 * full text, bracket id and symbol. Equality and hashing cover every field. The nodes and edges
 * collections are compared with their own equals, so a List and a Set holding the same ids are not
 * equal.
 */
package ai.index.unindex.impl;

import java.util.Collection;
import java.util.Objects;

/**
 * ai_dict_struct 中的一行
 */
public class StructureDictEntry {
	private int did;
	private String structEncoding;
	private Collection<Integer> nodes;
	private Collection<Integer> edges;
	private String fullText;
	private int bracketID;
	private String symbol;

	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}

	public String getStructEncoding() {
		return structEncoding;
	}

	public void setStructEncoding(String structEncoding) {
		this.structEncoding = structEncoding;
	}

	public Collection<Integer> getNodes() {
		return nodes;
	}

	public void setNodes(Collection<Integer> nodes) {
		// Stores the caller's collection reference as is, so later changes made through that
		// reference show up in this entry.
		this.nodes = nodes;
	}

	public Collection<Integer> getEdges() {
		return edges;
	}

	public void setEdges(Collection<Integer> edges) {
		this.edges = edges;
	}

	public String getFullText() {
		return fullText;
	}

	public void setFullText(String fullText) {
		this.fullText = fullText;
	}

	public int getBracketID() {
		return bracketID;
	}

	public void setBracketID(int bracketID) {
		this.bracketID = bracketID;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, so changing any of them, including
		// the contents of the stored collections, alters the hash of an entry already used as a
		// key.
		return Objects.hash(did, structEncoding, nodes, edges, fullText, bracketID, symbol);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		StructureDictEntry other = (StructureDictEntry) obj;
		return did == other.did && bracketID == other.bracketID && Objects.equals(structEncoding, other.structEncoding)
				&& Objects.equals(nodes, other.nodes) && Objects.equals(edges, other.edges)
				&& Objects.equals(fullText, other.fullText) && Objects.equals(symbol, other.symbol);
	}
}
