/*
 * Mutable holder for one row pairing an atomic did with a complex did and the diff value between
 * them; every field stays 0 until it is set.
 */
package ai.dao.asynchron;

/**
 * ai_zindex_atoms_diff 中的一行
 */
public class ShingleThresholdDiff {
	private int atomicDid;
	private int complexDid;
	private double diff;

	public int getAtomicDid() {
		return atomicDid;
	}
	public void setAtomicDid(int atomicDid) {
		this.atomicDid = atomicDid;
	}
	public int getComplexDid() {
		return complexDid;
	}
	public void setComplexDid(int complexDid) {
		this.complexDid = complexDid;
	}
	public double getDiff() {
		return diff;
	}
	public void setDiff(double diff) {
		this.diff = diff;
	}
}
