/*
 * Global edge index over ai_unindex_edge, where each row ties an eid to the aspect sub-table index
 * and the row id holding the edge, plus a comments text. Methods without an IConn open and close
 * their own connection, while those that take one leave it open for the caller. New ids come from
 * getNextAvailableUid, and failures are printed and reported as -1 or false.
 */
package ai.index.unindex.impl;

import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.unindex.BaseUnindex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 边的全局索引 ai_unindex_edge(eid, sub_aspect_table_index, sub_id_in_table, comments)
 */
public class UniEdge extends BaseUnindex {
	protected static final String Index_Table_Name = "ai_unindex_edge";

	public int getEid() {
		return getUid();
	}

	public int setEid(int eid) {
		return setUid(eid);
	}

	@Override
	public int getMaxIndex() {
		IConn conn = getCurrentConn();
		try {
			return getMaxIndex(conn);
		} finally {
			conn.close();
		}
	}

	public int getMaxIndex(IConn conn) {
		// The result stays -1 only when the query throws. On an empty table max yields SQL NULL,
		// which getInt reads as 0.
		int result = -1;
		ResultSet rs = null;
		try {
			rs = conn.executeQuery("select max(eid) from " + Index_Table_Name);
			if (rs.next())
				result = rs.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs);
		}
		return result;
	}

	@Override
	public int saveToIndex() {
		IConn conn = getCurrentConn();
		try {
			return saveToIndex(conn);
		} finally {
			conn.close();
		}
	}

	/**
	 * 以新的 uid 写入索引，返回 eid
	 */
	@Override
	public int saveToIndex(IConn conn) {
		// The eid is drawn before the insert. If the insert fails, -1 is returned and setEid is
		// never called.
		int eid = getNextAvailableUid(conn);
		try {
			insert(eid, getSubIndex(), getSubId(), getComments(), conn);
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
		return setEid(eid);
	}

	private void insert(int eid, int subAspectIndex, int subIdInTable, String comments, IConn conn)
			throws SQLException {
		PreparedStatement ps = conn.prepareStatement("INSERT INTO " + Index_Table_Name
				+ " (`eid`,`sub_aspect_table_index`,`sub_id_in_table`,`comments`) VALUES (?,?,?,?)");
		try {
			ps.setInt(1, eid);
			ps.setInt(2, subAspectIndex);
			ps.setInt(3, subIdInTable);
			ps.setString(4, comments);
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}

	public int getEid(int subAspectIndex, int subIdInTable) {
		return queryEid("SELECT eid FROM " + Index_Table_Name + " WHERE sub_aspect_table_index=? AND sub_id_in_table=?",
				subAspectIndex, subIdInTable);
	}

	/**
	 * When several rows share the same comments, the first row the database returns decides the
	 * eid.
	 */
	public int getEidByName(String name) {
		return queryEid("SELECT eid FROM " + Index_Table_Name + " WHERE comments=?", name);
	}

	/**
	 * Binds params to the placeholders in order with setObject and returns the first row's eid, or
	 * -1 when nothing matches or the query fails.
	 */
	private int queryEid(String sql, Object... params) {
		int result = -1;
		IConn conn = getCurrentConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			rs = ps.executeQuery();
			if (rs.next())
				result = rs.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	public boolean addEdge(int subAspectIndex, int subIdInTable, String comments, IConn conn) {
		try {
			// The drawn uid is neither returned nor stored, so the caller learns only whether the
			// insert succeeded.
			insert(getNextAvailableUid(conn), subAspectIndex, subIdInTable, comments, conn);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean deleteEdge(int subAspectIndex, int subIdInTable, IConn conn) {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(
					"DELETE FROM " + Index_Table_Name + " WHERE sub_aspect_table_index=? AND sub_id_in_table=?");
			ps.setInt(1, subAspectIndex);
			ps.setInt(2, subIdInTable);
			// A missing edge and an SQL error both give false.
			return ps.executeUpdate() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}
}
