/*
 * Stores word-sequence frequencies per kid in two tables and reads them back as conditional
 * probabilities. Writes go through update and persistEntry, which send strings of 1000 or more
 * characters to the overflow table and shorter ones to the regular table. Reads in the public
 * lookupByWords turn word ids into a MySQL boolean full-text query and count matches in both
 * tables. At or below 160000 matches they fetch every matching row. Above that they split a sample
 * of 160000 between the two tables by match share, draw random kid values and fetch those kids in
 * chunks of 4096.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.utils.StrUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class StructWordProbTable {
	
	/**
	 * Only the public lookupByWords opens its own connection, on this database; every other public
	 * method uses the connection the caller passes in.
	 */
	private static final String DB_EXT = AiGlobalDB.auxiliaryDB;
	
	private static final String FREQ_TABLE = "ai_temp_frequency_words";
	
	private static final String FREQ_TABLE_EXT = "ai_temp_frequency_words_overflow";
	
	/**
	 * Word-string length at which rows go to the overflow table instead of the regular one.
	 */
	private static int OVERFLOW_SHIFT = 1000;
	
	/**
	 * Combined match count above which lookups sample kid values instead of fetching every match.
	 */
	private static int MAX_KID_COUNT = 160000;
	
	private static int SAMPLE_SIZE = 160000;
	
	private static int PART_SIZE = 4096;
	
	/**
	 * Applies the same limit and offset to each table separately, so up to 2 * limit rows come
	 * back. For example, limit 100 and offset 200 give rows 200 to 299 of the regular table
	 * followed by rows 200 to 299 of the overflow table.
	 */
	public List<String> getAllStructWord(int limit, int offset, IConn conn) throws SQLException {
		List<String> result = new ArrayList<String>();
		result.addAll(getStructWord(FREQ_TABLE, limit, offset, conn));
		result.addAll(getStructWord(FREQ_TABLE_EXT, limit, offset, conn));
		return result;
	}
	
	private List<String> getStructWord(String table, int limit, int offset, IConn conn) throws SQLException {
		List<String> result = new ArrayList<>();
		String sql = new StringBuilder("SELECT words FROM ")
			.append(table).append(" limit ? offset ?").toString();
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
	
	/**
	 * The overflow table is touched only when the regular table deleted nothing. The result is the
	 * row count from whichever table ran last.
	 */
	public int deleteStructWord(String words, IConn conn) throws SQLException {
		int result = 0;
		String sql = "delete from " + FREQ_TABLE + " WHERE words = ?";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, words);
		result = ps.executeUpdate();
		BaseIndex.closeConnection(ps);
		if (result > 0) {
			return result;
		}
		sql = "delete from " + FREQ_TABLE_EXT + " WHERE words = ?";
		ps = conn.prepareStatement(sql);
		ps.setString(1, words);
		result = ps.executeUpdate();
		BaseIndex.closeConnection(ps);
		return result;
	}

	/**
	 * A true value marks a required term with "+" in boolean mode, so {5=true, 9=false} gives "+5
	 * 9", in the map's iteration order. An SQLException is printed and whatever was collected so
	 * far is returned.
	 */
	public List<StructProbEntry> lookupByWords(Map<Integer, Boolean> words) {
		List<StructProbEntry> result = new ArrayList<StructProbEntry>();
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, Boolean> w: words.entrySet()) {
			if (w.getValue()) {
				sb.append("+").append(w.getKey());
			} else {
				sb.append(w.getKey());
			}
			sb.append(" ");
		}
		String query = sb.toString().trim();
		IConn conn = new Conn(DB_EXT);
		try {
			FreqInfo regFreq = getFreqInfo(conn, query, FREQ_TABLE);
			FreqInfo longFreq = getFreqInfo(conn, query, FREQ_TABLE_EXT);
			double totalCount = regFreq.getEntryCounts() + longFreq.getEntryCounts();
			if (totalCount == 0) {
				return result;
			}
			// Example: 300000 regular and 100000 overflow matches give a total of 400000 and a
			// proportion of 0.75, so regAmount is 120000 and longAmount is 40000.
			if (totalCount > MAX_KID_COUNT) {
				double regProportion = regFreq.getEntryCounts() / totalCount;
				int regAmount = (int) (SAMPLE_SIZE * regProportion);
				int longAmount = SAMPLE_SIZE - regAmount;
				if (regAmount > 0) {
					//sample from regular frequency table
					List<Long> sample = generateSample(regFreq, regAmount);
					result.addAll(sampleByKid(conn, sample, FREQ_TABLE));
				}
				if (longAmount > 0) {
					//sample from overflow frequency table
					List<Long> sampleL = generateSample(longFreq, longAmount);
					result.addAll(sampleByKid(conn, sampleL, FREQ_TABLE_EXT));
				}
			} else {
				result.addAll(lookupByWords(conn, query, FREQ_TABLE));
				result.addAll(lookupByWords(conn, query, FREQ_TABLE_EXT));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(conn);
		}
		return result;
	}
	
	/**
	 * The spacing is (max - min) / count in integer division, and the draw count is amount divided
	 * by it. With kids 1..1000001, 250000 matches and amount 120000, the spacing is 4, so 30000
	 * values are drawn uniformly in [min, max). The result can be shorter after duplicates
	 * collapse.
	 */
	private List<Long> generateSample(FreqInfo freq, int amount) {
		// 行数多于kid的范围时，间隔按1算
		long actualAmount = amount / Math.max(1, (freq.getMaxKid() - freq.getMinKid()) / freq.getEntryCounts());
		Random rand = new Random();
		Set<Long> kids = new LinkedHashSet<Long>(); // 同一个kid只取一次
		for (long i = 0; i < actualAmount; i++) {
			kids.add((long) (rand.nextDouble() * (freq.getMaxKid() - freq.getMinKid()) + freq.getMinKid()));
		}
		return new ArrayList<Long>(kids);
	}
	
	/**
	 * Selects every row of each sampled kid, not only full-text matches. prob is a row's freq
	 * divided by the sum of freq over all rows of its kid. Kid values with no rows simply produce
	 * nothing.
	 */
	private List<StructProbEntry> sampleByKid(IConn conn, List<Long> kids, String table) throws SQLException {
		String selectKidSQL = String.format("SELECT words, kid, freq FROM %s WHERE kid IN(?)", table);
		String normSQLSample = String.format("SELECT O.kid, SUM(freq) AS total FROM %s AS O WHERE O.kid IN(?) GROUP BY O.kid", table);
		String finalSampleSQL = String.format("SELECT M.words, M.kid, (M.freq / U.total) AS prob FROM (%s) AS M, (%s) as U WHERE M.kid = U.kid", selectKidSQL, normSQLSample); 
		List<List<Long>> partitions = partitionKids(kids, PART_SIZE);
		List<StructProbEntry> result = new ArrayList<>();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			for (List<Long> p: partitions) {
				String query = StrUtil.joinSQLInStr(p);
				// String.replace changes both IN(?) placeholders, in the row query and in the sum
				// query, to the same literal kid list.
				ps = conn.prepareStatement(finalSampleSQL.replace("IN(?)", "IN(" + query + ")"));
				rs = ps.executeQuery();
				while (rs.next()) {
					double prob = rs.getDouble("prob");
					String wordStr = rs.getString("words");
					long kid = rs.getLong("kid");
					WordStructProbEntry entry = new WordStructProbEntry();
					entry.setConditionalProb(prob);
					List<Integer> wordInts = new ArrayList<>();
					// The words column holds space-separated integers; any non-numeric token
					// throws NumberFormatException.
					for (String s: wordStr.split(" ")) {
						wordInts.add(Integer.parseInt(s));
					}
					entry.setWords(wordInts);
					entry.setKid(kid);
					result.add(entry);
				}
				BaseIndex.closeConnection(rs, ps);
			}
		} finally {
			BaseIndex.closeConnection(rs, ps);
		}
		return result;
	}
	
	/**
	 * Both placeholders take the same query, one for the matching rows and one for the set of
	 * matching kids. The total per kid sums all of that kid's rows. So a matching row with freq 2,
	 * in a kid whose rows sum to 8, gets prob 0.25.
	 */
	private List<StructProbEntry> lookupByWords(IConn conn, String query, String table) throws SQLException {
		String matchSQL = String.format("SELECT words, kid, freq FROM %s WHERE MATCH(words) against (? IN BOOLEAN MODE)", table);
		String normSQL = String.format("SELECT O.kid, SUM(freq) AS total FROM %s AS O, (SELECT DISTINCT kid FROM %s WHERE MATCH(words) against (? IN BOOLEAN MODE)) AS T WHERE O.kid IN(T.kid) GROUP BY O.kid", table, table);
		String finalSQL = String.format("SELECT M.words, M.kid, (M.freq / U.total) AS prob FROM (%s) AS M, (%s) as U WHERE M.kid = U.kid", matchSQL, normSQL);
		List<StructProbEntry> result = new ArrayList<>();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(finalSQL);
			ps.setString(1, query);
			ps.setString(2, query);
			rs = ps.executeQuery();
			while (rs.next()) {
				double prob = rs.getDouble("prob");
				String wordStr = rs.getString("words");
				long kid = rs.getLong("kid");
				WordStructProbEntry entry = new WordStructProbEntry();
				entry.setConditionalProb(prob);
				List<Integer> wordInts = new ArrayList<>();
				for (String s: wordStr.split(" ")) {
					wordInts.add(Integer.parseInt(s));
				}
				entry.setWords(wordInts);
				entry.setKid(kid);
				result.add(entry);
			}
		} finally {
			BaseIndex.closeConnection(rs, ps);
		}
		return result;
	}
	
	/**
	 * The aggregate always yields one row. With no matches the count is 0, and the NULL max and
	 * min read as 0 through getLong.
	 */
	private FreqInfo getFreqInfo(IConn conn, String query, String table) throws SQLException {
		String sql = String.format("SELECT COUNT(kid), MAX(kid), MIN(kid) FROM %s WHERE MATCH(words) AGAINST (? IN BOOLEAN MODE)", table);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, query);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			long count = rs.getLong(1);
			long max = rs.getLong(2);
			long min = rs.getLong(3); 
			return new FreqInfo(count, min, max);
		} finally {
			BaseIndex.closeConnection(rs, ps);
		}
	}

	/**
	 * Each key is a word string and kid pair; its value is added to the stored freq.
	 */
	public void update(Map<Pair<String, Long>, Double> freq, IConn conn) throws SQLException {
		for (Pair<String, Long> p: freq.keySet()) {
			persistEntry(p.getKey(), p.getRight(), freq.get(p), conn);
		}
	}
	
	/**
	 * Short strings use the regular table's upsert. Long strings first check the overflow table:
	 * an existing pair gets a plain UPDATE, and otherwise the upsert insert runs.
	 */
	private void persistEntry(String word, long kid, double count, IConn conn) throws SQLException {
		String sqln = String.format("INSERT INTO %s(words, kid, freq) VALUES(?, ?, ?) ON DUPLICATE KEY UPDATE freq = freq + ?", FREQ_TABLE);
		String sqle = String.format("INSERT INTO %s(words, kid, freq) VALUES(?, ?, ?) ON DUPLICATE KEY UPDATE freq = freq + ?", FREQ_TABLE_EXT);
		String sql = sqln;
		if (word.length() >= OVERFLOW_SHIFT) {
			sql = sqle;
			if(existEntry(word, kid, conn)) {
				updateEntry(word, kid, count, conn);
				return;
			}
		}
		insertEntry(sql, word, kid, count, conn);
	}
	
	/**
	 * count is bound twice, once as the initial freq and once as the increment used on a duplicate
	 * key.
	 */
	private void insertEntry(String sql, String word, long kid, double count, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, word);
			ps.setLong(2, kid);
			ps.setDouble(3, count);
			ps.setDouble(4, count);
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}
	
	private void updateEntry(String word, long kid, double count, IConn conn) throws SQLException {
		String sqlu = String.format("UPDATE %s SET freq = freq + ? WHERE words = ? AND kid = ?", FREQ_TABLE_EXT);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sqlu);
			ps.setDouble(1, count);
			ps.setString(2, word);
			ps.setLong(3, kid);
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}
	
	private boolean existEntry(String word, long kid, IConn conn) throws SQLException {
		boolean result = false;
		String sqls = String.format("SELECT kid FROM %s WHERE words = ? AND kid = ?", FREQ_TABLE_EXT);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sqls);
			ps.setString(1, word);
			ps.setLong(2, kid);
			rs = ps.executeQuery();
			while (rs.next()) {
				result = true;
			}
		} finally {
			BaseIndex.closeConnection(rs, ps);
		}
		return result;
	}
	
	/**
	 * A list that already fits is returned as is, not copied. 10000 kids with size 4096 give
	 * copied parts of 4096, 4096 and 1808.
	 */
	private List<List<Long>> partitionKids(List<Long> kids, int partitionSize) {
		List<List<Long>> result = new ArrayList<>();
		if (kids.size() <= partitionSize) {
			result.add(kids);
			return result;
		}
		int current = 0;
		while (current < kids.size()) {
			result.add(new ArrayList<>(kids.subList(current, Math.min(current + partitionSize, kids.size()))));
			current += partitionSize;
		}
		return result;
	}
	
	/**
	 * Row count and kid range of one table's full-text matches; the range sets the sampling
	 * spacing.
	 */
	private static final class FreqInfo {
		
		private long entryCounts;
		
		private long minKid;
		
		private long maxKid;
		
		public FreqInfo(long entryCounts, long minKid, long maxKid) {
			super();
			this.entryCounts = entryCounts;
			this.minKid = minKid;
			this.maxKid = maxKid;
		}

		public long getEntryCounts() {
			return entryCounts;
		}

		public long getMinKid() {
			return minKid;
		}

		public long getMaxKid() {
			return maxKid;
		}
		
	}

}
