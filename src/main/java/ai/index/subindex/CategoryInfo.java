/*
 * Keeps only gid from its constructor arguments; cid, dimension, name, desc and className are not
 * stored.
 */
package ai.index.subindex;

/**
 * ai_subindex_category 中的一行
 */
public class CategoryInfo {
	private final int gid;

	public CategoryInfo(int cid, int gid, int dimension, String name, String desc, String className) {
		this.gid = gid;
	}

	public int getGid() {
		return gid;
	}
}
