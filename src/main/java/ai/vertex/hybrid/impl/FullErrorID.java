/*
 * Hybrid node read from ai_hybrid_error by node_id; unlike its sibling classes it reads only name,
 * gid and desc, leaving comments unset.
 */
package ai.vertex.hybrid.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.hybrid.BaseHybrid;

import java.sql.ResultSet;

public class FullErrorID extends BaseHybrid {
	public static final String Table_Name = "ai_hybrid_error";
	public static int sub_node_table_index = 1;

	public FullErrorID(int node_id) {
		super.setNode_id(node_id);
		IConn conn = new Conn();
		String sql = new StringBuilder("select `name`, `gid`, `desc` from ").append(Table_Name).append(" where node_id=")
				.append(node_id).toString();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				super.setName(rs.getString(1));
				super.setGid(rs.getInt(2));
				super.setDesc(rs.getString(3));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, conn);
		}
		// Runs after the connection is closed, refreshing the class-wide index for Table_Name.
		FullErrorID.sub_node_table_index = this.getSubIndex();
	}

	@Override
	public int getSubIndex() {
		return SubNode.getSubIndex(FullErrorID.Table_Name);
	}

}
