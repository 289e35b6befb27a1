/*
 * Counts frequencies of node sets in two temporary tables, where each set is stored as its sorted
 * ids joined by spaces. A set whose text is 1024 characters or longer goes to the overflow table;
 * shorter ones go to the main table. incrementTable splits a batch of counts between the tables,
 * getFreq picks the table from the same length rule, and listing and deletion consult both tables.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StructNodeFreqTable {
	@SuppressWarnings("nls")
	private static String TABLE = "ai_temp_frequency_nodeset";
	@SuppressWarnings("nls")
	private static String TABLE_EXT = "ai_temp_frequency_nodeset_overflow";
	/**
	 * Length threshold, in characters of the joined node string, at which entries move to the
	 * overflow table.
	 */
	private static int OVERFLOW_SHIFT = 1024;
	protected String structPool = AiGlobalDB.temporaryDB;

	public List<String> getAllStructNode(int limit, int offset, IConn conn) throws SQLException {
		List<String> result = new ArrayList<>();
		// The same limit and offset are applied to each table, so one call can return up to 2 *
		// limit strings.
		result.addAll(getStructNode(TABLE, limit, offset, conn));
		result.addAll(getStructNode(TABLE_EXT, limit, offset, conn));
		return result;
	}

	private List<String> getStructNode(String table, int limit, int offset, IConn conn) throws SQLException {
		List<String> result = new ArrayList<>();
		String sql = new StringBuilder("SELECT nodes FROM ").append(table).append(" limit ? offset ?").toString();
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setInt(1, limit);
		ps.setInt(2, offset);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			result.add(rs.getString(1));
		}
		BaseIndex.closeConnection(rs, ps);
		return result;
	}

	public int deleteStructNode(String nodes, IConn conn) throws SQLException {
		int result = 0;
		String sql = new StringBuilder("delete from ").append(TABLE).append(" WHERE nodes = ?").toString();
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, nodes);
		result = ps.executeUpdate();
		BaseIndex.closeConnection(ps);
		// The overflow table is tried only when the main table deleted nothing.
		if (result > 0) return result;

		sql = new StringBuilder("delete from ").append(TABLE_EXT).append(" WHERE nodes = ?").toString();
		ps = conn.prepareStatement(sql);
		ps.setString(1, nodes);
		result = ps.executeUpdate();
		BaseIndex.closeConnection(ps);
		return result;
	}

	@SuppressWarnings("nls")
	public void incrementTable(Map<List<Integer>, Double> freq, IConn conn) throws SQLException {
		// MySQL upsert: the second increment parameter is added to the existing frequency when the
		// node string already exists.
		String sqln = String.format("INSERT INTO %s(nodes, dimension, frequency) VALUES(?, ?, ?) ON DUPLICATE KEY UPDATE frequency = frequency + ?", TABLE);

		Map<List<Integer>, Double> freqn = new HashMap<>();
		for (Map.Entry<List<Integer>, Double> f : freq.entrySet()) {
			String nodes = asStr(f.getKey());
			// For example, [3, 1, 2] becomes "1 2 3" with dimension 3; that is short, so it joins
			// the batched upsert on the main table.
			if (nodes.length() >= OVERFLOW_SHIFT) {
				Double increment = f.getValue();
				int dimension = f.getKey().size();
				persistEntry(nodes, dimension, increment, conn);
				continue;
			}

			freqn.put(f.getKey(), f.getValue());
		}
		insertEntries(sqln, freqn, conn);
	}

	@SuppressWarnings("nls")
	private void persistEntry(String nodes, int dimension, double count, IConn conn) throws SQLException {
		String sql = String.format("INSERT INTO %s(nodes, dimension, frequency) VALUES(?, ?, ?) ON DUPLICATE KEY UPDATE frequency = frequency + ?", TABLE_EXT);
		// Overflow rows are checked first: an existing row is incremented with a plain UPDATE,
		// otherwise the row is inserted through the upsert.
		if(existEntry(nodes, conn)){
			updateEntry(nodes, count, conn);
		} else {
			insertEntry(sql, nodes, dimension, count, conn);
		}
	}

	private void insertEntries(String sql, Map<List<Integer>, Double> freq, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			for (Map.Entry<List<Integer>, Double> f : freq.entrySet()) {
				String nodes = asStr(f.getKey());
				Double increment = f.getValue();
				int dimension = f.getKey().size();
				ps.setString(1, nodes);
				ps.setInt(2, dimension);
				ps.setDouble(3, increment);
				// The increment fills both the insert value and the ON DUPLICATE KEY addend.
				ps.setDouble(4, increment);

				ps.executeUpdate();
			}
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}

	private void insertEntry(String sql, String nodes, int dimension, double count, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, nodes);
			ps.setInt(2, dimension);
			ps.setDouble(3, count);
			ps.setDouble(4, count);
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}

	@SuppressWarnings("nls")
	private void updateEntry(String nodes, double count, IConn conn) throws SQLException {
		String sqlu = String.format("UPDATE %s SET frequency = frequency + ? WHERE nodes = ?", TABLE_EXT);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sqlu);
			ps.setDouble(1, count);
			ps.setString(2, nodes);
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}

	@SuppressWarnings("nls")
	private boolean existEntry(String nodes, IConn conn) throws SQLException {
		boolean result = false;
		String sqls = String.format("SELECT dimension FROM %s WHERE nodes = ?", TABLE_EXT);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sqls);
			ps.setString(1, nodes);
			rs = ps.executeQuery();
			// Any matching row makes the result true.
			while (rs.next()) {
				result = true;
			}
		} finally {
			BaseIndex.closeConnection(rs, ps);
		}
		return result;
	}

	@SuppressWarnings("nls")
	public double getFreq(List<Integer> nodes) {
		String strn = asStr(nodes);
		String sqln = String.format("SELECT frequency FROM %s WHERE nodes = ?", TABLE);
		String sqle = String.format("SELECT frequency FROM %s WHERE nodes = ?", TABLE_EXT);
		// Uses the same length rule as incrementTable, so a set is read from the table it was
		// written to.
		String sql = sqln;
		if (strn.length() >= OVERFLOW_SHIFT) {
			sql = sqle;
		}

		PreparedStatement ps = null;
		ResultSet rs = null;
		IConn conn = null;
		try {
			// Opens its own connection to the temporary database instead of taking the caller's,
			// and closes it in the finally block.
			conn = new Conn(structPool);
			ps = conn.prepareStatement(sql);
			ps.setString(1, strn);
			rs = ps.executeQuery();
			// A missing row and a SQLException both yield 0.
			if (!rs.next()) return 0d;
			return rs.getDouble(1);
		} catch (SQLException e) {
			e.printStackTrace();
			return 0d;
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}

	}

	@SuppressWarnings("nls")
	private String asStr(List<Integer> nodes) {
		// Sorts the caller's list in place, so sets with the same ids in any order give one
		// string.
		Collections.sort(nodes);
		StringBuilder sb = new StringBuilder();
		for (Integer i : nodes) {
			sb.append(i).append(" ");
		}
		return sb.toString().trim();
	}

}
