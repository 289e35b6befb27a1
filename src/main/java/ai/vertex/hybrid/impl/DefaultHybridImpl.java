/*
 * Hybrid node whose table is chosen by the caller: the two-argument constructor reads name, desc,
 * gid and comments for one node_id from that table, and getSubIndex asks SubNode about the same
 * table.
 */
package ai.vertex.hybrid.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.hybrid.BaseHybrid;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DefaultHybridImpl extends BaseHybrid {
	/**
	 * Stays null with the no-argument constructor, so getSubIndex then passes null to SubNode.
	 */
	private String tableName = null;

	public DefaultHybridImpl() {
	}

	public DefaultHybridImpl(String tableName, int node_id) {
		super.setNode_id(node_id);
		IConn conn = new Conn();
		this.tableName = tableName;
		String sql = new StringBuilder("select `name`, `desc`, `gid`, `comments` from ").append(this.tableName)
				.append(" where node_id = ").append(node_id).toString();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			// No rows means the node_id is absent; the exception skips the SQLException handler,
			// and the finally block still closes the result set and connection.
			if (!rs.isBeforeFirst())
				throw new IllegalArgumentException(String.format("Node with node id %d not in table %s", node_id, this.tableName));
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
		return SubNode.getSubIndex(this.tableName);
	}
}
