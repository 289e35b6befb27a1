/*
 * Keeps per-document running statistics for shingle thresholds in two tables: a threshold row per
 * did (count, sum_word, sum_total, sum_diff_squared, last_did) and a diff row per (complex_did,
 * atom_did) pair. Callers are expected to run lockAndIncrementCount first, which creates any
 * missing pair rows and raises count once for each new pair, so adjustSums later writes count 0
 * and only adds to the sums. adjustDiffs and setDiffs then maintain the per-pair diff values and
 * copy their squared total back into sum_diff_squared. Every write method runs on a
 * caller-supplied connection, while getThresholds opens its own connection from wordsPool.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalCore;
import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.utils.StrUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class ShingleThresholdDao {
	/**
	 * Each flag is switched on in the static block when the global debug level is at least its
	 * number, so level 3 turns on flags 1 to 3.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	
	static {
		if (AiGlobalCore._DEBUG_LEVEL >= 5) {
			_DEBUG_5 = true;
		}

		if (AiGlobalCore._DEBUG_LEVEL >= 4) {
			_DEBUG_4 = true;
		}

		if (AiGlobalCore._DEBUG_LEVEL >= 3) {
			_DEBUG_3 = true;
		}

		if (AiGlobalCore._DEBUG_LEVEL >= 2) {
			_DEBUG_2 = true;
		}

		if (AiGlobalCore._DEBUG_LEVEL >= 1) {
			_DEBUG_1 = true;
		}
	}
	/**
	 * Connection pool name that only getThresholds uses; the other methods take the caller's
	 * connection.
	 */
	protected String wordsPool = AiGlobalDB.temporaryDB;
	/**
	 * Number of placeholders in the IN list of getThresholds, and so the most ids sent per query.
	 */
	protected int batchSize = 8;
	private String OUTPUT_TABLE = "ai_zindex_word_threshold";
	private String DIFF_TABLE = "ai_zindex_atoms_diff";
	
	public Map<Integer, ShingleThreshold> getThresholds(Collection<Integer> dids) {
		Map<Integer, ShingleThreshold> result = new HashMap<Integer, ShingleThreshold>();
		String sql = "SELECT * FROM %s";
		sql = String.format(sql, OUTPUT_TABLE);
		sql += " WHERE did IN (";
		// Builds batchSize - 1 "?, " parts plus a closing "?)", giving exactly batchSize
		// placeholders, so one prepared statement serves every batch.
		for (int j = 0; j < batchSize - 1; j++) {
			sql += "?, ";
		}
		sql += "?)";
		if (_DEBUG_4) {
			System.out.println("[DEBUG-4] sql@getThresholds()" + sql);
		}
		{
			List<Integer> IDs = new ArrayList<Integer>(dids);
			// 批次数，向上取整
			int times = ((IDs.size() - 1) / batchSize) + 1;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try (IConn conn = new Conn(wordsPool)) {
				ps = conn.prepareStatement(sql);
				int index = 0;
				for (int i = 0; i < times; i++) {
					for (int j = 0; j < batchSize; j++) {
						// Slots past the last real id are padded with -j, so the second batch for
						// 10 ids binds ids 9 and 10 in slots 0 and 1, then -2 through -7.
						ps.setInt(j + 1, index < IDs.size() ? IDs.get(index) : -j);
						index++;
					}
					rs = ps.executeQuery();
					while (rs.next()) {
						ShingleThreshold threshold = new ShingleThreshold();
						threshold.setDid(rs.getInt("did"));
						threshold.setCount(rs.getInt("count"));
						threshold.setSumTotal(rs.getDouble("sum_total"));
						threshold.setSumDiffSquared(rs.getDouble("sum_diff_squared"));
						threshold.setSumWord(rs.getDouble("sum_word"));
						// Rows are keyed by did, so a did that appears more than once in the input
						// still yields a single entry.
						result.put(threshold.getDid(), threshold);
					}
					rs.close();
				}
				ps.close();
			} catch (SQLException e) {
				// The exception is only printed, and whatever rows were read before the failure
				// are returned.
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Upserts one threshold row per adjustment in a single batch. A new did is inserted with
	 * count, sum_diff_squared and last_did set to 0. An existing did only has sum_word and
	 * sum_total increased, so an adjustment of +2.5 on sum_word 10 leaves 12.5, and count is left
	 * untouched.
	 */
	public void adjustSums(Collection<ShingleThresholdSumAdjustment> adjustments, IConn conn) throws SQLException {
		// ai_zindex_word_threshold
		String sql = "INSERT INTO %s (did, count, sum_word, sum_diff_squared, sum_total, last_did) VALUES(?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE sum_word = sum_word + VALUES(sum_word), sum_total = sum_total + VALUES(sum_total)";
		sql = String.format(sql, OUTPUT_TABLE);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			for (ShingleThresholdSumAdjustment s : adjustments) {
				ps.setInt(1, s.getDid());
				// 增加count因为在锁定的时候做了，所以这里全部都是0就好
				ps.setInt(2, 0);
				ps.setDouble(3, s.getWordSumAdjustment());
				ps.setInt(4, 0);
				ps.setDouble(5, s.getTotalSumAdjustment());
				ps.setInt(6, 0);
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}
	
	/**
	 * Runs three statements in order. First, each entry of wordAdj adds its value to increment on
	 * every diff row with that complex_did. Next, every diff row whose atom is named in atoms is
	 * joined with its threshold row: mean is set to sum_word / count, increment is cleared, diff
	 * is rewritten from increment, diff, mean and that average, and last_did takes the row's
	 * complex_did. Last, each of those atoms gets sum_diff_squared set to the sum of its squared
	 * diffs.
	 */
	public void adjustDiffs(Map<Integer, Double> wordAdj, Map<Integer, Collection<Integer>> atoms, IConn conn) throws SQLException {
		// ai_zindex_atoms_diff
		Set<Integer> allAtoms = new HashSet<Integer>();
		for (Collection<Integer> a : atoms.values()) {
			allAtoms.addAll(a);
		}
		String incrementSql = "UPDATE %s SET increment = increment + ? WHERE complex_did = ?";
		incrementSql = String.format(incrementSql, DIFF_TABLE);
		String sql = "UPDATE %s a INNER JOIN %s b ON a.atom_did = b.did SET a.mean = b.sum_word / b.count, a.increment = 0, a.diff = a.increment + a.diff + a.mean - (b.sum_word / b.count), b.last_did = a.complex_did WHERE a.atom_did IN(%s)";
		sql = String.format(sql, DIFF_TABLE, OUTPUT_TABLE, StrUtil.joinSQLInStr(allAtoms));
		// The sum is taken over every diff row of the atom, not only the rows touched here, so
		// diffs 1 and -2 give sum_diff_squared 5.
		String updateDiffSql = "UPDATE %s w INNER JOIN (SELECT atom_did, complex_did, SUM(POWER(diff, 2)) 'total' FROM %s GROUP BY atom_did) d ON w.did = d.atom_did SET w.sum_diff_squared = d.total WHERE w.did IN(%s)";
		updateDiffSql = String.format(updateDiffSql, OUTPUT_TABLE, DIFF_TABLE, StrUtil.joinSQLInStr(allAtoms));
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(incrementSql);
			for (Map.Entry<Integer, Double> w : wordAdj.entrySet()) {
				ps.setDouble(1, w.getValue());
				ps.setInt(2, w.getKey());
				ps.addBatch();
			}
			ps.executeBatch();
			conn.executeUpdate(sql);
			conn.executeUpdate(updateDiffSql);
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}
	
	/**
	 * Overwrites diff with an absolute value for each (atom, complex) pair in one batch. Pairs
	 * with no row match nothing and are skipped silently.
	 */
	public void setDiffs(Collection<ShingleThresholdDiff> diffs, IConn conn) throws SQLException {
		String sql = "UPDATE %s SET diff = ? WHERE atom_did = ? AND complex_did = ?";
		sql = String.format(sql, DIFF_TABLE);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			for (ShingleThresholdDiff d : diffs) {
				ps.setDouble(1, d.getDiff());
				ps.setInt(2, d.getAtomicDid());
				ps.setInt(3, d.getComplexDid());
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}
	
	/**
	 * Each map key is a complex did and each value holds its atom dids. A pair row is inserted
	 * only when missing, and an update count of 1 marks a new row, since ignored duplicates report
	 * 0. Given {5: [1, 2]} with (5, 1) already stored, only (5, 2) is returned and only atom 2's
	 * count rises by one. This makes repeated calls for the same pair raise count just once.
	 */
	public Collection<Pair<Integer, Integer>> lockAndIncrementCount(Map<Integer, Collection<Integer>> words, IConn conn) throws SQLException {
		// ai_zindex_atoms_diff
		String sql = "INSERT IGNORE INTO %s (complex_did, atom_did, diff, mean, increment) VALUES(?, ?, 0, 0, 0)";
		// ai_zindex_word_threshold
		String incrementSql = "INSERT INTO %s (did, count) VALUES(?, 1) ON DUPLICATE KEY UPDATE count = count + 1";
		sql = String.format(sql, DIFF_TABLE);
		incrementSql = String.format(incrementSql, OUTPUT_TABLE);
		PreparedStatement ps = null;
		PreparedStatement incrementPs = null;
		Collection<Pair<Integer, Integer>> didsToIncrement = new ArrayList<Pair<Integer, Integer>>();
		try {
			ps = conn.prepareStatement(sql);
			for (Map.Entry<Integer, Collection<Integer>> p : words.entrySet()) {
				for (Integer did : p.getValue()) {
					ps.setInt(1, p.getKey());
					ps.setInt(2, did);
					ps.executeUpdate();
					if (ps.getUpdateCount() == 1) {
						didsToIncrement.add(new ImmutablePair<Integer, Integer>(p.getKey(), did));
					}
				}
			}
			
			// Runs only after every pair insert has finished. An atom counted in several new pairs
			// gets one batched upsert per pair, and a missing threshold row starts at count 1.
			incrementPs = conn.prepareStatement(incrementSql);
			for (Pair<Integer, Integer> did : didsToIncrement) {
				incrementPs.setInt(1, did.getRight());
				incrementPs.addBatch();
			}
			incrementPs.executeBatch();
		} finally {
			BaseIndex.closeConnection(ps);
			BaseIndex.closeConnection(incrementPs);
		}
		return didsToIncrement;
	}
}
