/*
 * Keeps one table that gives each entry of several sub-dictionaries a unified numeric did. Each
 * row stores the did with its sub-dictionary index, its id inside that sub-dictionary, its plain
 * text, type and comments. Writers insert rows with a did from getNextAvailableUid, delete rows by
 * sub-dictionary, or update the descriptive columns. Readers translate between a did and its (sub
 * index, id) pair, or find dids by text through full-text MATCH ... AGAINST or an escaped LIKE
 * search. Overloads that take an IConn leave it open for the caller's transaction, while most
 * other overloads open a connection and close it themselves.
 */
package ai.index.unindex.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.unindex.BaseUnindex;
import ai.utils.StrUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 统一词表: 将各子词表中的条目映射为统一的数字id(did)
 * @see BaseUnindex
 *
 */
public class UniDict extends BaseUnindex {
	
	/**
	 * Every statement in the class is built by concatenating this name into the SQL, so all reads
	 * and writes target this single table.
	 */
	protected static final String Index_Table_Name = "ai_unindex_dict";
	
	public UniDict() {
	}
	
	
	/**
	 * 建立映射
	 * @param entry 对应数据
	 * @return 为该数据分配的数字id(如果失败则返回-1)
	 */
	public int addDict(UniDictEntry entry, IConn conn) throws SQLException {
		PreparedStatement pstmt = null;
		// The did is fetched before the insert, on the same connection, so the row and
		// entry.setDid both use that value.
		int nextId = getNextAvailableUid(conn);
		int res = nextId;
		String sql = "insert into " + Index_Table_Name + "(did, sub_dict_table_index, sub_id_in_table, " +
											"plain_text, type, comments) values(?,?,?,?,?,?)";
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, nextId);
			pstmt.setInt(2, entry.getSubIdx());
			pstmt.setInt(3, entry.getIdInTable());
			pstmt.setString(4, entry.getPlainText());
			pstmt.setInt(5, entry.getType());
			pstmt.setString(6, entry.getComment());
			int num = pstmt.executeUpdate();
			// Zero affected rows is reported as -1, and the same -1 is written into the entry's
			// did.
			if (num <= 0)
				res = -1;
			entry.setDid(res);
		} catch (Exception e) {
			e.printStackTrace();
			// The error is printed and then rethrown, so the caller can still roll back; only the
			// statement is closed here, and the connection stays with the caller.
			throw e;
		} finally {
			this.closeConnection(pstmt);
		}
		return res;
	}
	
	
	/** 删除SubIndex对应的dict数据
	 * @param subTableID
	 * @param subIDInTable
	 * @return
	 */
	public int deleteDict(int subTableID, int subIDInTable, IConn conn) throws SQLException {
		int res = -1;
		PreparedStatement pstmt = null;
		String sql = "delete from " + Index_Table_Name + " where sub_dict_table_index=? and sub_id_in_table=?";
		// The statement is prepared outside the try, so if preparation fails there is nothing to
		// close and the SQLException goes straight to the caller.
		pstmt = conn.prepareStatement(sql);
		try {
			pstmt.setInt(1, subTableID);
			pstmt.setInt(2, subIDInTable);
			// Returns the number of deleted rows, which is 0 when no row matches the pair.
			res = pstmt.executeUpdate();
		} finally {
			this.closeConnection(pstmt);
		}
		return res;
	}
		
	
	public int addDict(UniDictEntry entry) {
		int res = -1;
		// Runs the insert as its own transaction: autocommit is turned off, commit is reached only
		// if the insert returns, and the connection is closed when the block exits.
		try (IConn conn = this.getCurrentConn();) {
			conn.setAutoCommit(false);
			res = this.addDict(entry, conn);
			conn.commit();
		} catch (SQLException e) {
			// If the insert throws, res keeps its initial -1 and the commit is skipped.
			e.printStackTrace();
		}
		return res;
	}
	
	public boolean deleteDataByTableID(int tableID) {
		boolean success = false;
		IConn conn = this.getCurrentConn();
		PreparedStatement pstmt = null;
		int res = -1;
		String sql = "delete from " + Index_Table_Name + " where sub_dict_table_index=?";
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, tableID);
			res = pstmt.executeUpdate();
			// Success means at least one row was deleted, so a sub-dictionary that has no rows
			// also reports false.
			success = res > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			// Closes the statement and also the connection taken from getCurrentConn, unlike the
			// overloads that receive an IConn.
			this.closeConnection(pstmt, conn);
		}
		return success;
	}
	
	
	/**
	 * Rewrites only plain_text, type and comments for one did; the sub-dictionary index and id
	 * columns stay as they are. Exceptions go to the caller.
	 */
	public void updateDescriptiveInfo(int did, int type, String plainText, String comment, IConn conn) throws SQLException {
		String sql =String.format(
				"UPDATE %s SET plain_text=?, type=?, comments=? WHERE did=?", Index_Table_Name);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, plainText);
			ps.setInt(2, type);
			ps.setString(3, comment);
			ps.setInt(4, did);
			ps.executeUpdate();			
		} finally {
			this.closeConnection(ps);
		}
	}
	
	
	public Map<Integer, UniDictEntry> lookupByDid(Collection<Integer> dids, IConn conn) throws SQLException {
		String sql = String.format("SELECT * FROM %s WHERE did IN(%s)", 
				Index_Table_Name, StrUtil.joinSQLInStr(new HashSet<Integer>(dids)));
		ResultSet rs = null;
		Map<Integer, UniDictEntry> res = new HashMap<>();
		try {
			rs = conn.executeQuery(sql);
			while(rs.next()) {
				int did = rs.getInt("did");
				int subIdx = rs.getInt("sub_dict_table_index");
				int idInTable = rs.getInt("sub_id_in_table");
				String plainText = rs.getString("plain_text");
				int type = rs.getInt("type");
				// The comments column is not read here, so each returned entry keeps the empty
				// comment set by the UniDictEntry constructor.
				UniDictEntry entry = new UniDictEntry(did, subIdx, idInTable);
				entry.setPlainText(plainText);
				entry.setType(type);
				res.put(did, entry);
			}
		} finally {
			BaseIndex.closeConnection(rs);
		}
		return res;
	}
	
	/**
	 * 查询同一个字典词表中的条目
	 * @param subIdx
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public Map<Integer, Map<Integer, UniDictEntry>> lookupBySubIdx(Collection<Integer> subIdx, IConn conn) 
			throws SQLException {
		Map<Integer, Map<Integer, UniDictEntry>> res = new HashMap<>();
		String sql = String.format("SELECT * FROM %s WHERE sub_dict_table_index = ?", 
				Index_Table_Name);
		// Runs one prepared query for each distinct sub index. Each index gets a map in the result
		// even when it matches no rows, for example {7 -> {}}.
		for(Integer i : new HashSet<>(subIdx)) {
			PreparedStatement ps = null;
			ResultSet rs = null;
			Map<Integer, UniDictEntry> temp = new HashMap<>();
			try {
				ps = conn.prepareStatement(sql);
				ps.setInt(1, i);
				rs = ps.executeQuery();
				while(rs.next()) {
					int did = rs.getInt("did");
					int idInTable = rs.getInt("sub_id_in_table");
					String plainText = rs.getString("plain_text");
					int type = rs.getInt("type");
					// The sub index comes from the loop variable rather than the row, because
					// every row returned by this query has that value.
					UniDictEntry entry = new UniDictEntry(did, i, idInTable);
					entry.setPlainText(plainText);
					entry.setType(type);
					temp.put(did, entry);
				}				
			} finally {
				BaseIndex.closeConnection(rs, ps);
			}
			res.put(i, temp);
		}
		return res;
	}
	
	public Map<String, Integer> lookupByPlainText(String content) {
		Map<String, Integer> res = new HashMap<>();
		try(IConn conn = new Conn();) {
			res = this.lookupByPlainText(content, conn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * 按全文检索查询文本对应的did
	 * @return
	 */
	public Map<String, Integer> lookupByPlainText(String content, IConn conn) {
		Map<String, Integer> res = new HashMap<>();
		Map<String, Integer> tracing = new HashMap<>();
		ResultSet rs = null;
		try {
			String matchString = "? IN NATURAL LANGUAGE MODE";
			// Passes "*" so the row has plain_text, did and sub_dict_table_index, and binds the
			// single content value to the one placeholder in matchString.
			rs = fullTextMatchWithoutScore(conn, "*", "plain_text", 
					matchString, Arrays.asList(content), false);
			while(rs.next()) {
				String key = rs.getString("plain_text");
				Integer value = rs.getInt("did");
				Integer subid = rs.getInt("sub_dict_table_index");
				// 处理重名: 保留sub_idx小的
				if(res.containsKey(key)  && subid > tracing.get(key))
					continue;
				res.put(key, value);
				tracing.put(key, subid);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			BaseIndex.closeConnection(rs);
		}
		return res;
	}
	
	public Integer exactMatchByPlainText(String content, IConn conn) {
		List<Integer> dids = exactMatchesByPlainText(content, conn);
		// Returns the first exact match in query order, or -1 when no row's text equals content.
		return dids.isEmpty() ? -1 : dids.get(0);
	}

	/**
	 * 文本完全相同的所有did（同一个词可在多个词典中）
	 */
	public List<Integer> exactMatchesByPlainText(String content, IConn conn) {
		List<Integer> dids = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Full-text search only narrows the candidates; the loop below keeps a row only if its
			// plain_text is character-for-character equal to content.
			String sql = String.format("SELECT did, plain_text FROM %s WHERE MATCH(plain_text) AGAINST(? IN NATURAL LANGUAGE MODE)", 
					Index_Table_Name);
			ps = conn.prepareStatement(sql);
			ps.setString(1, content);
			rs = ps.executeQuery();
			while(rs.next()) {
				if(rs.getString(2).equals(content))
					dids.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			BaseIndex.closeConnection(rs, ps);
		}
		return dids;
	}
	
	public Map<Integer, Double> matchHitByPlainTextFuzzy(String toMatch) {
		IConn conn = new Conn();
		Map<Integer, Double> res = new HashMap<>();
		ResultSet rs = null;
		try {
			String matchString = "? IN NATURAL LANGUAGE MODE";
			rs = fullTextMatchWithScore(conn, "did", "plain_text", 
					matchString, Arrays.asList(toMatch), false);
			while(rs.next()) {
				// hit__score is the alias that fullTextMatchWithScore gives to the MATCH relevance
				// column; the result maps each did to its score.
				res.put(rs.getInt("did"), rs.getDouble("hit__score"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			// The statement was set to close on completion, so closing the result set also
			// releases it; the Conn opened here is closed separately.
			BaseIndex.closeConnection(rs);
			conn.close();
		}
		return res;
	}
	
	/**
	 * 按照词表条目之间的子关系进行查找(词形查找)
	 * @return
	 */
	public Collection<Integer> matchHitByPlainTextSubstring(String toMatch) {
		IConn conn = new Conn();
		StringBuilder sb = new StringBuilder("SELECT did FROM ")
				.append(Index_Table_Name)
				.append(" WHERE plain_text LIKE ? ESCAPE '!'");
		// A set is used, so each matching did is returned once.
		Set<Integer> res = new HashSet<>();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sb.toString());
			// 转义用户输入内容中的通配符
			toMatch = toMatch.replace("!", "!!").replace("%", "!%").replace("_", "!_").replace("[", "![");
			ps.setString(1, new StringBuilder("%").append(toMatch).append("%").toString());
			rs = ps.executeQuery();
			while(rs.next()) {
				res.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return res;
	}
	
	
	public Map<Integer, Integer> translateAsDid(Collection<Integer> idInDict, int subId) {
		Map<Integer, Integer> res = new HashMap<>();
		try (IConn conn = new Conn();) {
			for(Integer i : idInDict) {
				// Runs one query per id; an id with no row maps to -1.
				int did = this.getUid(subId, i, conn);
				res.put(i, did);
			}
		}
		return res;
	}
	
	public int getUid(int subId, int idInDict) {
		int res = -1;
		try (IConn conn = new Conn();) {
			res = this.getUid(subId, idInDict, conn);
		}
		return res;
	}
	
	/**
	 * 根据子idx和子idx中的id查询did
	 * @param dictID
	 * @param subIDInDict
	 * @return
	 */
	public int getUid(int dictID, int subIDInDict, IConn conn) {
		int res = -1;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "select did from " + Index_Table_Name + " where sub_dict_table_index=? and sub_id_in_table=?";
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, dictID);
			pstmt.setInt(2, subIDInDict);
			rs = pstmt.executeQuery();
			// If several rows match the pair, the last one read wins; with no row the result stays
			// -1.
			while(rs.next()) {
				res = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.closeConnection(rs, pstmt);
		}
		return res;
	}
	
	/**
	 * 根据子idx查询该子索引下did与子did的对应关系
	 * @param dictID
	 * @param conn
	 * @return
	 */
	public Map<Integer, Integer> getUid(int dictID, IConn conn) {
		Map<Integer, Integer> res = new HashMap<>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "select did, sub_id_in_table from " + Index_Table_Name + " where sub_dict_table_index=?";
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, dictID);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				// Maps sub_id_in_table to did, the reverse of what the method name suggests; a
				// repeated sub id keeps the last did read.
				res.put(rs.getInt(2), rs.getInt(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.closeConnection(rs, pstmt);
		}
		return res;
	}
	
	/**
	 * 根据did查询对应的sub_idx和id_in_table
	 * @param did
	 * @param conn
	 * @return
	 */
	public static int[] getSubID(int did, IConn conn) {
		// Returns {sub index, id in table}, or {-1, -1} when the did has no row or the query
		// fails.
		int[] res = {-1, -1};
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "select sub_dict_table_index, sub_id_in_table from " + Index_Table_Name + " where did=?";
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, did);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				res[0] = rs.getInt(1);
				res[1] = rs.getInt(2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, pstmt);
		}
		return res;
	}
	
	/**
	 * 获取索引的描述信息
	 * @param did int
	 * @return String
	 */
	public String getPlainText(int did) {
		String plainText = null;
		try (IConn conn = new Conn();) {
			plainText = this.getPlainText(did, conn);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return plainText;
	}
	
	/**
	 * 获取索引的描述信息
	 * @param did int
	 * @return String
	 */
	public String getPlainText(int did, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = String.format(
				"SELECT plain_text FROM %s WHERE did = ?", Index_Table_Name);
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, did);
			rs = ps.executeQuery();
			// Only the first row is used; null means no row has that did.
			if(rs.next())
				return rs.getString(1);
		} finally {
			BaseIndex.closeConnection(rs, ps);
		}
		return null;
	}
	
	public Map<String, Integer> getPlainText(Collection<Integer> dids, IConn conn) throws SQLException {
		Map<String, Integer> res = new HashMap<>();
		String sql = new StringBuilder("select plain_text, did from ")
				.append(Index_Table_Name)
				.append(" where did in (")
				.append(StrUtil.joinSQLInStr(dids))
				.append(")")
				.toString();
		PreparedStatement ps = null;
		ResultSet rs = null;
		ps = conn.prepareStatement(sql);
		rs = ps.executeQuery();
		while(rs.next()) {
			// The map is keyed by text, so several dids with the same plain_text collapse into one
			// key that holds the last did read.
			res.put(rs.getString(1), rs.getInt(2));
		}
		this.closeConnection(rs, ps);
		return res;
	}
	
	/**
	 * 获取索引的描述信息
	 * @param did int
	 * @return String
	 */
	public String getComments(int did, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = String.format(
				"SELECT comments FROM %s WHERE did = ?", Index_Table_Name);
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, did);
			rs = ps.executeQuery();
			if(rs.next()) {
				return rs.getString(1);
			}			
		} finally {
			BaseIndex.closeConnection(rs, ps);
		}
		return null;
	}
	
	/**
	 * 根据did列表获取描述信息
	 * @param dids
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public Map<String, Integer> getComments(Collection<Integer> dids, IConn conn) throws SQLException {
		Map<String, Integer> res = new HashMap<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = new StringBuilder("select comments, did from ")
				.append(Index_Table_Name)
				.append(" where did in (")
				.append(StrUtil.joinSQLInStr(dids))
				.append(")")
				.toString();
		ps = conn.prepareStatement(sql);
		rs= ps.executeQuery();
		while(rs.next()) {
			// Keyed by the comments value, so dids that share a comment collapse into one entry
			// that holds the last did read.
			res.put(rs.getString(1), rs.getInt(2));
		}
		this.closeConnection(rs, ps);
		return res;
	}
	
	/**
	 * 获取表中最大id
	 * @return
	 */
	@Override
	public int getMaxIndex() {
		int res = -1;
		IConn conn = this.getCurrentConn();
		ResultSet rs = null;
		String sql = "select max(did) from " + Index_Table_Name;
		try {
			rs = conn.executeQuery(sql);
			while(rs.next()) {
				// MAX over an empty table gives SQL NULL, which getInt reads as 0, so an empty
				// table returns 0. Only a failed query leaves -1.
				res = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Also closes the connection from getCurrentConn; the overload below leaves its
			// caller's connection open.
			closeConnection(rs, conn);
		}			
		return res;
	}
	
	/**
	 * 查询表目前最大did
	 * @return
	 */
	public int getMaxIndex(IConn conn) {
		int res = -1;
		ResultSet rs = null;
		String sql = "select max(did) from " + Index_Table_Name;
		try {
			rs = conn.executeQuery(sql);
			while(rs.next()) {
				res = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			closeConnection(rs);
		}			
		return res;
	}
	
	public List<Integer> getAllDids() {
		// Opens its own Conn and closes it, together with the statement and result set, in the
		// finally block.
		IConn conn = new Conn();
		List<Integer> res = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select did from " + Index_Table_Name;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while(rs.next()) {
				res.add(rs.getInt(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			this.closeConnection(rs, ps, conn);
		}
		return res;
	}

	
	/**
	 * 根据did修改描述信息
	 * @param did
	 * @param comment
	 * @param conn
	 * @return
	 */
	public int updateDictComment(int did, String comment, IConn conn) {
		int res = -1;
		PreparedStatement pstmt = null;
		String sql = "update " + Index_Table_Name + " set comments = ? " + "where  did = ?";
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, comment);
			pstmt.setInt(2, did);
			// Returns the number of rows updated, 0 for an unknown did, and -1 if the statement
			// fails.
			res = pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			this.closeConnection(pstmt);
		}
		return res;
	}

	
	/**
	 * 保存到索引没有实际作用
	 */
	@Override
	public int saveToIndex() {
		return 0;
	}
	
	/**
	 * Both saveToIndex overloads return 0 without touching the database.
	 */
	@Override
	public int saveToIndex(IConn conn) {
		return 0;
	}
	
	/**
	 * matchString must hold one placeholder for each value. It is inserted twice, in the score
	 * column and in the WHERE clause, so each value is bound at position i and again at i +
	 * values.size(). With one value, it goes to positions 1 and 2.
	 */
	private ResultSet fullTextMatchWithScore(IConn conn, String cols, String matchCol, String matchString, 
			List<String> values, boolean literally) throws SQLException {
		StringBuilder sb = new StringBuilder("SELECT ");
		sb.append(cols).append(", ");
		sb.append("MATCH(").append(matchCol).append(")");
		sb.append(" AGAINST ");
		sb.append("(").append(matchString).append(")").
		append(" AS hit__score");
		sb.append(" FROM ").append(Index_Table_Name).append(" WHERE MATCH(").
		append(matchCol).append(")");
		sb.append(" AGAINST ").append("(").append(matchString).append(")");
		PreparedStatement ps = conn.prepareStatement(sb.toString());
		if(literally) {
			for (int i = 1; i <= values.size(); i++) {
				ps.setString(i, values.get(i-1));
				ps.setString(i + values.size(), values.get(i-1));
			}
		}
		else {
			for (int i = 1; i <= values.size(); i++) {
				ps.setString(i, values.get(i-1));
				ps.setString(i + values.size(), values.get(i-1));
			}
		}
		ResultSet rs = ps.executeQuery();
		// The statement closes when the returned result set is closed, so callers only have to
		// close the result set.
		ps.closeOnCompletion();
		return rs;
	}
	
	
	private ResultSet fullTextMatchWithoutScore(IConn conn, String cols, String matchCol, String matchString, 
			List<String> values, boolean literally) throws SQLException {
		StringBuilder sb = new StringBuilder();
		// "*" is used as is; any other column list is wrapped in parentheses, so "did" becomes
		// "SELECT (did)".
		if(cols.trim().equals("*")) {
			sb.append("SELECT ").append(cols);
		}
		else {
			sb.append("SELECT (").append(cols).append(")");
		}
		sb.append(" FROM ").append(Index_Table_Name).append(" WHERE MATCH(").
		append(matchCol).append(")");
		sb.append(" AGAINST ").append("(").append(matchString).append(")");
		PreparedStatement ps = conn.prepareStatement(sb.toString());
		if(literally) {
			for (int i = 1; i <= values.size(); i++)
				ps.setString(i, values.get(i-1));
		}
		else {
			for (int i = 1; i <= values.size(); i++) {
				// matchString appears once in this query, so each value is bound a single time, at
				// position i.
				ps.setString(i, values.get(i-1));
			}
		}
		ResultSet rs = ps.executeQuery();
		ps.closeOnCompletion();
		return rs;
	}

}
