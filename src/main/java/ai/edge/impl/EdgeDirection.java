/*
 * Defines four edge directions, each tied to the arrow symbol it prints as and is parsed from.
 */
package ai.edge.impl;

/**
 * @function edge direction
 */
public enum EdgeDirection {
	PARENT_TO_CHILD ("->"),
	CHILD_TO_PARENT ("<-"),
	NO_DIRECTION    ("-"),
	BOTH_DIRECTION  ("<->");
	
	private String representation;
	
	private EdgeDirection(String representation) {
		this.representation = representation;
	}
	
	private String getRepresentation() {
		return this.representation;
	}
	
	/**
	 * Matches the symbol exactly and case-sensitively, so parseString(d.toString()) returns d; any
	 * other text, such as "=>", throws IllegalArgumentException carrying that text.
	 */
	public static EdgeDirection parseString(String representation) {
		for (EdgeDirection e : values()) {
			if (e.getRepresentation().equals(representation))
				return e;
		}
		throw new IllegalArgumentException(representation);
	}
	
	@Override
	public String toString() {
		return this.representation;
	}

}
