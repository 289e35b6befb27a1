/*
 * Abstract base that adds mutable sub-index metadata to BaseIndex: sub id, table name, class name,
 * dimension, group id and alias, each with a plain getter and setter. The table name lives in the
 * field sub_table_name but is exposed through getSubTableName and setSubTableName.
 */
package ai.index.subindex;

import ai.index.BaseIndex;

/**
 * 子索引（ai_subindex_*）的公共字段
 */
public abstract class BaseSubindex extends BaseIndex {
	protected int subId;
	protected String sub_table_name;
	protected String className;
	protected int dimension;
	protected int groupId;
	protected String alias;

	public int getSubId() {
		return subId;
	}

	public void setSubId(int subId) {
		this.subId = subId;
	}

	public String getSubTableName() {
		return sub_table_name;
	}

	public void setSubTableName(String subTableName) {
		this.sub_table_name = subTableName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getDimension() {
		return dimension;
	}

	public void setDimension(int dimension) {
		this.dimension = dimension;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
