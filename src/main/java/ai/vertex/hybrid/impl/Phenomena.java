/*
 * Hybrid node read from ai_hybrid_phenomena by node_id, filling name, desc, gid and comments; both
 * constructors refresh the static sub_node_table_index from SubNode.
 */
package ai.vertex.hybrid.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.hybrid.BaseHybrid;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Phenomena extends BaseHybrid {
	public static final String Table_Name = "ai_hybrid_phenomena";
	/**
	 * A separate field from the keyword_group_id in BaseHybrid; getKeyword_group_id and
	 * setKeyword_group_id read and write that private field, not this one.
	 */
	public int keyword_group_id = 0;
	public static int sub_node_table_index = 9;

	public Phenomena() {
		Phenomena.sub_node_table_index = this.getSubIndex();
	}

	public Phenomena(int node_id) {
		super.setNode_id(node_id);
		Phenomena.sub_node_table_index = this.getSubIndex();
		IConn conn = new  Conn();
		String sql = new StringBuilder(
				"select `name`, `desc`, `gid`, `comments` from ").append(Table_Name).append(" where node_id = ").append(node_id)
						.toString();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			// Without a matching row the fields keep their defaults; with several, the last row
			// wins.
			while (rs.next()) {
				super.setName(rs.getString(1));
				super.setDesc(rs.getString(2));
				super.setGid(rs.getInt(3));
				super.setComments(rs.getString(4));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, conn);
		}
	}

	@Override
	public int getSubIndex() {
		return SubNode.getSubIndex(Phenomena.Table_Name);
	}

}
