package ai.index.subindex;

/**
 * ai_subindex_category 中的一行
 */
public class CategoryInfo {
	private final int cid;
	private final int gid;
	private final int dimension;
	private final String name;
	private final String desc;
	private final String className;

	public CategoryInfo(int cid, int gid, int dimension, String name, String desc, String className) {
		this.cid = cid;
		this.gid = gid;
		this.dimension = dimension;
		this.name = name;
		this.desc = desc;
		this.className = className;
	}

	public int getCid() {
		return cid;
	}

	public int getGid() {
		return gid;
	}

	public int getDimension() {
		return dimension;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getClassName() {
		return className;
	}
}
