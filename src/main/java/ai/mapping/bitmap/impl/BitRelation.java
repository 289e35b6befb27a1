/*
 * Reads kid sets from ai_bitmap_relation by kind. getKids runs one parameterised query per kind
 * and collects distinct kids into a HashSet. It closes its own result set and statement but leaves
 * the caller's connection open.
 */
package ai.mapping.bitmap.impl;

import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.mapping.IMapping;
import ai.mapping.bitmap.BaseBitmap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 词与关系的位图 ai_bitmap_relation(kid, wset, kind)：kid 为字典的 did，
 * kind 为 stopping（停用词）、ignoring（忽略词）或 wildcard（通配词，wset 为其组号）
 */
public class BitRelation extends BaseBitmap implements IMapping {
	protected static final String Table_Name = "ai_bitmap_relation";

	/**
	 * Returns only the kids of kind stopping, copied into a list. An SQLException is printed and
	 * the list comes back empty.
	 */
	public List<Integer> getAllKids(IConn conn) {
		List<Integer> result = new ArrayList<Integer>();
		try {
			result.addAll(getKids("stopping", conn));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Unlike getAllKids, this method and getWildcardKids pass any SQLException on to the caller.
	 */
	public Set<Integer> getIgnoringKids(IConn conn) throws SQLException {
		return getKids("ignoring", conn);
	}

	public Set<Integer> getWildcardKids(IConn conn) throws SQLException {
		return getKids("wildcard", conn);
	}

	private Set<Integer> getKids(String kind, IConn conn) throws SQLException {
		Set<Integer> result = new HashSet<Integer>();
		PreparedStatement ps = conn.prepareStatement("SELECT kid FROM " + Table_Name + " WHERE kind=?");
		ResultSet rs = null;
		try {
			ps.setString(1, kind);
			rs = ps.executeQuery();
			while (rs.next())
				result.add(rs.getInt(1));
		} finally {
			BaseIndex.closeConnection(rs, ps);
		}
		return result;
	}
}
