/*
 * Mutable record for one node or aspect sub-index row: sub id, table name, class name, relation
 * id, attribute group, alias and dimension. Each field stays at zero or null until its setter
 * runs. relationId and dimension can be written here, but this class offers no getter for either.
 */
package ai.index.subindex;

/**
 * ai_subindex_node / ai_subindex_aspect 中的一行
 */
public class SubIndexInfo {
	private int subID;
	private String tableName;
	private String className;
	private int relationId;
	private int attributeGroup;
	private String alias;
	private int dimension;

	public int getSubID() {
		return subID;
	}

	public void setSubID(int subID) {
		this.subID = subID;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setRelationId(int relationId) {
		this.relationId = relationId;
	}

	public int getAttributeGroup() {
		return attributeGroup;
	}

	public void setAttributeGroup(int attributeGroup) {
		this.attributeGroup = attributeGroup;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setDimension(int dimension) {
		this.dimension = dimension;
	}
}
