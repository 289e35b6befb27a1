/*
 * Builds the three encodings for a node by walking the children of hybrid nodes in the database.
 * getChildren resolves a uid to its sub-table through ai_unindex_node and ai_subindex_node. Only
 * for tables with the hybrid prefix does it read the children from ai_bitmap_group, in seq_index
 * order. generateJoinEntry wraps each direct child in parentheses, and longJoins recurses for
 * deeper levels.
 */
package ai.utils;

import ai.core.AiGlobalCore;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.unindex.impl.UniHashEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 生成 ai_unindex_hash 的编码：节点的 short 为 "(uid)"，hybrid 的 short 为其子节点 "(c1)(c2)…"，
 * brief 为子节点以 "," 连接，long 为逐层展开的子节点编码
 */
public class UniHashUtils {

	/**
	 * 调用者的事务尚未提交，因此以 READ UNCOMMITTED 读取
	 */
	public static UniHashEntry generateJoinEntry(int uid) throws SQLException {
		IConn conn = new Conn();
		try {
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			List<Integer> children = getChildren(uid, conn);
			// A leaf such as uid 5 yields "(5)", "(5)" and "5".
			if (children.isEmpty())
				return new UniHashEntry(uid, "(" + uid + ")", "(" + uid + ")", String.valueOf(uid));
			StringBuilder shortJoins = new StringBuilder();
			for (Integer child : children)
				shortJoins.append("(").append(child).append(")");
			// For hybrid 9 with children 3 and 4, where 4 is a hybrid of 1 and 2, this yields
			// "(3)(4)", "(3)((1)(2))" and "3,4".
			return new UniHashEntry(uid, shortJoins.toString(), longJoins(children, conn),
					StrUtil.joinSQLInStr(children));
		} finally {
			conn.close();
		}
	}

	private static String longJoins(List<Integer> children, IConn conn) throws SQLException {
		StringBuilder sb = new StringBuilder();
		for (Integer child : children) {
			List<Integer> grandChildren = getChildren(child, conn);
			// Recursion stops at children that have no children of their own, so the depth follows
			// the nesting of hybrid nodes.
			sb.append("(").append(grandChildren.isEmpty() ? child.toString() : longJoins(grandChildren, conn)).append(")");
		}
		return sb.toString();
	}

	/**
	 * hybrid 的子节点（按组内顺序），其他节点返回空表
	 */
	private static List<Integer> getChildren(int uid, IConn conn) throws SQLException {
		List<Integer> result = new ArrayList<Integer>();
		PreparedStatement ps = conn.prepareStatement("SELECT s.sub_table_name, n.sub_id_in_table FROM ai_unindex_node n "
				+ "JOIN ai_subindex_node s ON s.sub_id = n.sub_node_table_index WHERE n.nid = ?");
		ResultSet rs = null;
		String table = null;
		int idInTable = 0;
		try {
			ps.setInt(1, uid);
			rs = ps.executeQuery();
			if (rs.next()) {
				table = rs.getString(1);
				idInTable = rs.getInt(2);
			}
		} finally {
			BaseIndex.closeConnection(rs, ps);
		}
		// An unknown uid or a non-hybrid table returns an empty list, which both callers treat as
		// a leaf.
		if (table == null || !table.startsWith(AiGlobalCore.AI_VERTEX_PREFIX_HYBRID))
			return result;
		// The table name is read from ai_subindex_node and placed in backticks in the SQL, because
		// JDBC cannot bind identifiers as parameters.
		ps = conn.prepareStatement("SELECT g.uid FROM `" + table + "` h JOIN ai_bitmap_group g ON g.gid = h.gid "
				+ "WHERE h.node_id = ? ORDER BY g.seq_index");
		try {
			ps.setInt(1, idInTable);
			rs = ps.executeQuery();
			while (rs.next())
				result.add(rs.getInt(1));
		} finally {
			BaseIndex.closeConnection(rs, ps);
		}
		return result;
	}
}
