/*
 * Describes one sub-dictionary. Sub id, alias and table name are fixed at construction, while
 * dictGroup, dimension and classType are set afterwards. Of those three, only dictGroup can be
 * read back through this class.
 */
package ai.index.subindex;

/**
 * ai_subindex_dict 中的一行
 */
public class SubDictInfo {
	private final int subId;
	private final String alias;
	private final String tableName;
	private int dictGroup;
	private int dimension;
	private Class<?> classType;

	public SubDictInfo(int subId, String alias, String tableName) {
		this.subId = subId;
		this.alias = alias;
		this.tableName = tableName;
	}

	public int getSubid() {
		return subId;
	}

	public String getAlias() {
		return alias;
	}

	public String getTablename() {
		return tableName;
	}

	public int getDictGroup() {
		return dictGroup;
	}

	public void setDictGroup(int dictGroup) {
		this.dictGroup = dictGroup;
	}

	public void setDimension(int dimension) {
		this.dimension = dimension;
	}

	public void setClassType(Class<?> classType) {
		this.classType = classType;
	}
}
