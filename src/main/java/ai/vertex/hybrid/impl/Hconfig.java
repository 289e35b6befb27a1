/*
 * Hybrid node read from ai_hybrid_configuration by node_id, filling name, desc, gid and comments;
 * the static sub_node_table_index keeps its declared value because no constructor here reassigns
 * it.
 */
package ai.vertex.hybrid.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.vertex.hybrid.BaseHybrid;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Hconfig extends BaseHybrid {
	public static final String Table_Name = "ai_hybrid_configuration";
	public static int sub_node_table_index = 35;

	/**
	 * Leaves every field at its default; nothing is read from the table.
	 */
	public Hconfig() {

	}

	public Hconfig(int node_id) {
		super.setNode_id(node_id);

		IConn conn =new Conn();
		String sql = new StringBuilder("select `name`, `desc`, `gid`, comments from ").append(Table_Name).append(" where node_id = ").append(node_id).toString();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			// With no matching row the fields stay at their defaults; with several, the last row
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
}
