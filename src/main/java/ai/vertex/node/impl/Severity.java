/*
 * Loads a severity node's name and desc from ai_node_severity by node_id. saveToLocal writes
 * nothing and returns 0.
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
 * 重要性程度
 * 
 *
 */
public class Severity extends BaseNode implements IVertex {

	public final static String Table_Name = "ai_node_severity";

	/**
	 * Static; each constructor call replaces the initial 1 with SubNode's index for this table.
	 */
	public static int sub_node_table_index = 1;

	public Severity(int node_id) {
		setNode_id(node_id);
		IConn conn = new Conn();

		// Reads name and desc by position. With no row, only the node id is set; exceptions are
		// printed.
		String sql = "select `name`, `desc` from " + Table_Name
				+ " where node_id=" + node_id;
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				setName(rs.getString(1));
				setDesc(rs.getString(2));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, conn);
		}
		sub_node_table_index = this.getSubIndex();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ai.vertex.node.BaseNode#saveToLocal(ai.dao.IConn)
	 */
	@Override
	protected int saveToLocal(IConn conn) {
		return 0;
	}

	@Override
	public int getSubIndex() {

		return SubNode.getSubIndex(Table_Name);

	}

}
