/*
 * Loads one node's name and description from the sqlstat node table by id, and records that
 * table's sub-index in a static field. The id constructor first runs the query and copies the
 * columns into the base node. It then closes the result set and connection through BaseIndex, and
 * only after that calls getSubIndex, which asks SubNode for the index keyed by Table_Name.
 */
package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.IVertex;
import ai.vertex.node.BaseNode;

import java.sql.ResultSet;

/**
 * <p>
 * 数据存取层相关
 */
@SuppressWarnings("all")
public class SqlStat extends BaseNode implements IVertex {

	public SqlStat(int node_id) {

		String sql = null;
		ResultSet rs = null;
		this.setNode_id(node_id);

		IConn conn = new Conn();

		sql = "select `name`, `desc` from " + SqlStat.Table_Name + " where node_id=" + node_id;

		try {
			rs = conn.executeQuery(sql);

			// Walks every row, so if several rows match, the last one's values stay; with no row,
			// name and desc are left unset.
			while (rs.next()) {
				super.setName(rs.getString(1));
				super.setDesc(rs.getString(2));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, conn);
		}

		// Runs once the connection is closed, and each construction overwrites the value shared by
		// all instances.
		SqlStat.sub_node_table_index = this.getSubIndex();
	}

	/**
	 *
	 * @see ai.vertex.node.BaseNode#saveToLocal(ai.dao.IConn)
	 */
	@Override
	protected int saveToLocal(IConn conn) {

		// Writes nothing and reports 0.
		return 0;
	}

	/**
	 *
	 * @Description: 分表索引, 实现 IVertex, 必须存在
	 * @see ai.vertex.IVertex#getSubIndex()
	 */
	@Override
	public int getSubIndex() {

		return SubNode.getSubIndex(SqlStat.Table_Name);

	}

	public static final String Table_Name = "ai_node_sqlstat";
	/**
	 * Holds 1 only until the first instance is built.
	 */
	public static int sub_node_table_index = 1;
}
