/*
 * Stores and searches rows of one table keyed by uid, each row holding three string encodings of
 * an element, over JDBC connections from Conn. Each write wrapper (add, update, delete) opens a
 * connection, calls its nonCommit variant, and closes it. The nonCommit variants take the caller's
 * connection and never commit, so callers can group several writes in one transaction. Reads
 * either fetch rows by uid or search an encoding column with MATCH ... AGAINST, and long_joins
 * searches can fall back to LIKE. Tree links come from short_joins: the uids inside a row's
 * parentheses are its children, and rows whose short_joins match "(uid)" are its parents. A static
 * child cache and a static max-uid record are shared by every instance.
 */
package ai.index.unindex.impl;

import ai.core.AiGlobalCore;
import ai.core.hook.Hookable;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.utils.StrUtil;
import ai.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 最核心的表
 * 结构为：
 * uid | short_joins | long_joins | brief_joins
 * - uid: 当前元素的id
 * - short_joins: 方便查看树结构关系的简单嵌套String
 * - long_joins: 带有mysql全文检索（fts）字符分隔符的String
 * - brief_joins：纯lemma组成的String
 */
public class UniHash extends Hookable {

	/**
	 * Verbosity flags; all stay false unless the static initializer below raises them.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;

	static {
		// Each threshold is tested on its own, so a level of 3 turns on _DEBUG_1, _DEBUG_2 and
		// _DEBUG_3 while _DEBUG_4 and _DEBUG_5 stay false.
		if (AiGlobalCore._DEBUG_LEVEL >= 5) _DEBUG_5 = true;
		if (AiGlobalCore._DEBUG_LEVEL >= 4) _DEBUG_4 = true;
		if (AiGlobalCore._DEBUG_LEVEL >= 3) _DEBUG_3 = true;
		if (AiGlobalCore._DEBUG_LEVEL >= 2) _DEBUG_2 = true;
		if (AiGlobalCore._DEBUG_LEVEL >= 1) _DEBUG_1 = true;
	}
	
	/**
	 * Every SQL string here is built from this field at call time, so reassigning it sends all
	 * later queries to another table.
	 */
	public static String TABLE_NAME = "ai_unindex_hash";
	
	/**
	 * Initial capacity of the child cache map.
	 */
	private final static int _CACHE_SIZE = 20480;
	
	/**
	 * Highest uid reported by getMaxId when isChanged last saw growth; static, so all instances
	 * share it, and it starts at 0.
	 */
	private static AtomicInteger recordMaxId = new AtomicInteger(0);
	/**
	 * Maps a uid to its direct children parsed from short_joins; weak keys let entries vanish, and
	 * a miss simply re-reads the row. Only delete and update of that same uid evict an entry.
	 */
	private static Map<Integer, Set<Integer>> childrenCache = Collections.synchronizedMap(new WeakHashMap<Integer, Set<Integer>>(_CACHE_SIZE));
	
	/**
	 * Read once at class load; it picks the branch taken by findByLongEncoding and
	 * matchByLongEncoding.
	 */
	private final static int _APPROACH_FTS = AiGlobalCore.DB_FTS_DEFAULT;
	
	public UniHash() {
		super();
	}
	
	// ########################
	// Begin of add things
	// ########################	
	
	public void add(UniHashEntry entry) {
		// Runs in the connection's current commit mode; this method neither turns off auto-commit
		// nor commits. Failures are printed and swallowed, so the caller gets no signal.
		IConn conn = new Conn();
		try {
			nonCommitAdd(conn, entry);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
	}
	
	public void add(Iterable<UniHashEntry> entries) {
		IConn conn = new Conn();
		int count = 0;
		try {
			// With auto-commit off, inserts accumulate in a transaction until a commit below.
			conn.setAutoCommit(false);
			for (UniHashEntry entry : entries) {
				nonCommitAdd(conn, entry);
				count++;
				// Once count reaches JDBC_BATCH_MAX, the work done so far is committed; those rows
				// stay even if a later entry fails.
				if (count >= AiGlobalCore.JDBC_BATCH_MAX) conn.commit();
			}
			// Commits whatever was inserted after the last intermediate commit, or the whole batch
			// if the threshold was never reached.
			conn.commit();
		} catch (SQLException e) {
			try {
				// Undoes only the inserts made since the last commit.
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			conn.close();
		}
	}
	/**
	 * Inserts one row on the caller's connection and leaves the transaction and the connection to
	 * the caller. long_joins is stored through encode, and readers in this class pass it back
	 * through decode.
	 */
	public void nonCommitAdd(IConn conn, UniHashEntry entry) throws SQLException {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(TABLE_NAME);
		sql.append("(uid, short_joins, long_joins, brief_joins)");
		sql.append(" VALUES(?,?,?,?)");
		PreparedStatement ps = null;
		ps = conn.prepareStatement(sql.toString());
		//set uid
		ps.setInt(1, entry.getUid());
		//set short_joins
		ps.setString(2, entry.getShortEncoding());
		//set long_joins
		ps.setString(3, encode(entry.getLongEncoding()));
		//set brief_joins
		ps.setString(4, entry.getBriefEncoding());
		ps.executeUpdate();
		ps.close();
	}
	
	// ########################
	// Begin of delete things
	// ########################	
	public void delete(int uid) {
		IConn conn = new Conn();
		try {
			nonCommitDelete(conn, uid);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
	}
	/**
	 * uid is appended as an int literal. Only this uid's cache entry is evicted; parents that list
	 * it as a child keep their cached sets.
	 */
	public void nonCommitDelete(IConn conn, int uid) throws SQLException {
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(TABLE_NAME);
		sql.append(" WHERE uid = ").append(uid);
		conn.executeUpdate(sql.toString());
		childrenCache.remove(uid);
	}
	
	// ########################
	// Begin of update things
	// ########################
	public void update(UniHashEntry newEntry) {
		IConn conn = new Conn();
		try {
			nonCommitUpdate(conn, newEntry);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
	}
	/**
	 * Overwrites all three encodings of the row whose uid newEntry carries; if no such row exists
	 * the UPDATE affects zero rows and raises no error.
	 */
	public void nonCommitUpdate(IConn conn, UniHashEntry newEntry) throws SQLException {
		// Note: newEntry must carry the uid of the row to update
		StringBuilder sql = new StringBuilder("UPDATE ").append(TABLE_NAME);
		sql.append(" SET short_joins = ?, long_joins = ?, brief_joins = ? WHERE uid = ");
		sql.append(newEntry.getUid());
		PreparedStatement ps = null;
		ps = conn.prepareStatement(sql.toString());
		//set short_joins
		ps.setString(1, newEntry.getShortEncoding());
		//set long_joins
		ps.setString(2, encode(newEntry.getLongEncoding()));
		//set brief_joins
		ps.setString(3, newEntry.getBriefEncoding());
		ps.executeUpdate();
		ps.close();
		// Evicted after the write so the next findDirectChildren re-parses the new short_joins.
		childrenCache.remove(newEntry.getUid());
	}
	// ########################
	// Begin of find things
	// #######################	
	
	/**
	 * @return	The uids of all entries, or null on a database error
	 */
	public Set<Integer> findAll() {
		
		final IConn conn = new Conn();
		final String sql = new StringBuilder("SELECT uid FROM ").append(TABLE_NAME).toString();
		
		// An empty table yields an empty set; null is returned only on a database error.
		Set<Integer> result = new HashSet<>();
		
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				result.add(rs.getInt("uid"));
			}
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs);
			conn.close();
		}
		return null;
	}
	
	/**
	 * @return	All entries ordered by uid, or null on a database error
	 */
	public List<UniHashEntry> findAllHashEntry() {
		
		final IConn conn = new Conn();
		final String sql = new StringBuilder("SELECT * FROM ").append(TABLE_NAME).append(" order by uid").toString();
		
		List<UniHashEntry> result = new ArrayList<>();
		
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				final int uid = rs.getInt("uid");
				final String shortStr = rs.getString("short_joins");
				final String longStr = rs.getString("long_joins");
				final String briefStr = rs.getString("brief_joins");
				// long_joins goes through decode, mirroring the encode applied when rows are
				// written.
				result.add(new UniHashEntry(uid, shortStr, decode(longStr), briefStr));
			}
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs);
			conn.close();
		}
		return null;
	}
	
	/**
	 * @return The uids whose short_joins are composed of more than one part
	 */
	public Set<Integer> findAllHybrid() {
		
		final IConn conn = new Conn();
		// LIKE '%)(%' matches values where a closing parenthesis is directly followed by an
		// opening one, such as "(12)(34)", but not "(12)".
		final String sql = new StringBuilder("SELECT uid FROM ").append(TABLE_NAME).append(" WHERE short_joins LIKE '%)(%'").toString();
		ResultSet rs = null;
		Set<Integer> result = new HashSet<>();
		
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				Integer uid = rs.getInt(1);
				result.add(uid);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs);
			conn.close();
		}
		// Unlike findAll, a database error yields the set gathered so far (possibly empty), not
		// null.
		return result;
	}
	
	/**
	 * Parents and children are merged into one set; the uid itself is already removed from both by
	 * findParentChildNeighbors.
	 */
	public Set<Integer> findNeighbors (int uid) {
		Set<Integer> result = new HashSet<>();
		Pair<Collection<Integer>, Collection<Integer>> pair = findParentChildNeighbors(uid);
		result.addAll(pair.getLeft());
		result.addAll(pair.getRight());
		return result;
	}
	
	public Set<Integer> findDirectChildren(int uid) {
		
		// A hit returns the cached set instance itself, so a caller that modifies the result
		// changes the cache.
		Set<Integer> cached = childrenCache.get(uid);
		
		if (cached != null)
			return cached;
		
		cached = new HashSet<Integer>();
		
		Set<Integer> childNodes = new HashSet<>();
		
		// A missing row leaves childNodes empty.
		UniHashEntry entry = findByUid(uid);
		if (entry != null) {
			childNodes.addAll(shortJoins2Neighbors(entry.getShortEncoding()));
		}
		
		// A row that lists its own uid does not count as its own child; for uid 7 with short_joins
		// "(7)" the result is empty.
		childNodes.remove(uid);
		
		if (childNodes != null && childNodes.size() > 0)
			cached.addAll(childNodes);
		
		// Only non-empty results are cached, so leaves and missing uids query the table on every
		// call.
		if (cached != null && cached.size() > 0)
			childrenCache.put(uid, cached);
		
		return cached;
	}
	
	/**
	 * @return Given uid, return (uids) of the parents + (uids) of its children
	 */
	public Pair<Collection<Integer>, Collection<Integer>> findParentChildNeighbors(int uid) {
		
		Set<Integer> parentNodes = new HashSet<>();
		Set<Integer> childNodes = new HashSet<>();
		
		UniHashEntry entry = findByUid(uid);
		if (_DEBUG_5) {
			System.out.println("[DEBUG-5]7.11 -- uid : " + uid);
			System.out.println("[DEBUG-5]7.12 -- Short Encoding : " + entry.getShortEncoding());
			System.out.println("[DEBUG-5]7.13 -- Long Encoding : " + entry.getLongEncoding());
			System.out.println("[DEBUG-5]7.14 -- Brief Encoding : " + entry.getBriefEncoding());
		}
		if (entry != null) {
			// Children are every uid parsed from this row's short_joins.
			childNodes.addAll(shortJoins2Neighbors(entry.getShortEncoding()));
		}
		
		childNodes.remove(uid);
		
		// Parents are the rows whose short_joins full-text match the parenthesised uid; for uid 12
		// the search term is "(12)", which a row like "(12)(34)" contains.
		String shortEncoding = "(" + uid + ")";
		
		parentNodes.addAll(findByShortEncoding(shortEncoding));
		
		// The uid's own row can match its own "(uid)" term, so it is removed from the parents.
		parentNodes.remove(uid);
		
		return new ImmutablePair<Collection<Integer>, Collection<Integer>>(parentNodes, childNodes);
	}
	
	/**
	 * Covers only rows whose short_joins hold more than one parenthesised group. Each uid maps to
	 * every uid in its short_joins, itself included if listed. A database error returns the map
	 * built so far.
	 */
	public Map<Integer, Set<Integer>> findAllNeighbors() {
		final IConn conn = new Conn();
		final StringBuilder sb = new StringBuilder("SELECT uid, short_joins FROM ").append(TABLE_NAME);
		sb.append(" WHERE short_joins LIKE '%)(%'");
		
		Map<Integer, Set<Integer>> result = new HashMap<>();
		
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sb.toString());
			
			while (rs.next()) {
				Set<Integer> resultSet = new HashSet<>();
				String shortEncoding = rs.getString("short_joins");
				for (Integer i : shortJoins2Neighbors(shortEncoding)) {
					resultSet.add(i);
				}
				result.put(rs.getInt("uid"), resultSet);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs);
			conn.close();
		}
		return result;
	}
	
	/**
	 * Returns null both when no row has this uid and on a database error.
	 */
	public UniHashEntry findByUid(int uid)
	{
		IConn conn = new Conn();
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
		sql.append(" WHERE uid = ").append(uid);
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql.toString());
			if (rs.next()) {
				//short_joins
				final String shortStr = rs.getString("short_joins");
				//long_joins
				final String longStr = rs.getString("long_joins");
				//brief_joins
				final String briefStr = rs.getString("brief_joins");
				
				return new UniHashEntry(uid, shortStr, decode(longStr), briefStr);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, conn);
		}
		return null;
	}
	
	/**
	 * Rows come back in database order; uids with no row are simply absent, and a database error
	 * returns the rows read so far.
	 */
	public List<UniHashEntry> findByUid(Set<Integer> uids) {
		List<UniHashEntry> result = new ArrayList<>();
		
		IConn conn = new Conn();
		final String sql = new StringBuilder("select * from ").append(TABLE_NAME).append(" where uid in (").append(StrUtil.joinSQLInStr(uids)).append(")").toString();
		
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				final int uid = rs.getInt("uid");
				final String shortStr = rs.getString("short_joins");
				final String longStr = rs.getString("long_joins");
				final String briefStr = rs.getString("brief_joins");
				result.add(new UniHashEntry(uid, shortStr, decode(longStr), briefStr));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs);
			conn.close();
		}
		return result;
	}
	
	public List<Integer> findByShortEncoding(String shortEncoding) {
		
		// The term is escaped for full-text syntax here, and fullTextMatchWithoutScore then passes
		// it through literally because the last argument is true.
		shortEncoding = StringUtils.escapeFTS(shortEncoding);
		
		IConn conn = new Conn();
		List<Integer> result = new ArrayList<>();
		ResultSet rs = null;
		try {
			String matchString = "? IN BOOLEAN MODE";
			
			rs = fullTextMatchWithoutScore(conn, "uid", "short_joins", matchString, Arrays.asList(new String[]{shortEncoding}), true);
			
			while (rs.next()) {
				result.add(rs.getInt("uid"));
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs);
			conn.close();
		}
		return result;
	}

	/**
	 * Only the DB_FTS_NORMAL case is handled; with any other _APPROACH_FTS the switch does nothing
	 * and an empty list is returned.
	 */
	public List<Integer> findByLongEncoding(String longEncoding) {

		IConn conn = new Conn();
		List<Integer> result = new ArrayList<>();
		try {
			switch (_APPROACH_FTS) {
			case AiGlobalCore.DB_FTS_NORMAL:
				result = findLongEncodingFTS(longEncoding, conn);
				break;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
		return result;
	}
	
	/**
	 * Uses and leaves open the caller's connection. The term is escaped first and then encoded,
	 * the same order matchLongEncodingFTS uses.
	 */
	public List<Integer> findLongEncodingFTS(String longEncoding, IConn conn) throws SQLException {
		List<Integer> result = new ArrayList<Integer>();
		
		ResultSet rs = null;
		longEncoding = StringUtils.escapeFTS(longEncoding);
		
		String matchString = "? IN BOOLEAN MODE";
		rs = fullTextMatchWithoutScore(conn, "uid", "long_joins", matchString, 
				Arrays.asList(new String[]{encode(longEncoding)}), true);
		
		while (rs.next()) {
			result.add(rs.getInt("uid"));
		}
		
		// Closing rs also closes its statement, because fullTextMatchWithoutScore set
		// closeOnCompletion.
		BaseIndex.closeConnection(rs);
		return result;
	}
	
	
	/**
	 * The term is bound as given, with no escaping and no literally call, and searched in natural
	 * language mode.
	 */
	public List<Integer> findByBriefEncoding(String briefEncoding) {
		
		IConn conn = new Conn();
		List<Integer> result = new ArrayList<>();
		ResultSet rs = null;
		try {
			
			String matchString = "? IN NATURAL LANGUAGE MODE";
			rs = fullTextMatchWithoutScore(conn, "uid", "brief_joins", matchString, 
					Arrays.asList(new String[]{briefEncoding}), false);
			
			while (rs.next()) {
				result.add(rs.getInt("uid"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs);
			conn.close();
		}
		return result;
	}
	
	/**
	 * Same search as findByShortEncoding, but selects whole rows and returns each matching uid
	 * with its short_joins.
	 */
	public Map<Integer, String> matchByShortEncoding(String shortEncoding) {
		
		shortEncoding = StringUtils.escapeFTS(shortEncoding);
		
		IConn conn = new Conn();
		Map<Integer, String> result = new HashMap<>();
		ResultSet rs = null;
		
		try {
			String matchString = "? IN BOOLEAN MODE";
			
			rs = fullTextMatchWithoutScore(conn, "*", "short_joins", matchString, Arrays.asList(new String[]{shortEncoding}), true);
			
			while (rs.next()) {
				result.put(rs.getInt("uid"), rs.getString("short_joins"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs);
			conn.close();
		}
		return result;
	}
	
	public Map<Integer, String> matchByLongEncoding(String longEncoding) {

		IConn conn = new Conn();
		Map<Integer, String> result = new HashMap<>();

		try {
			// The default branch, like DB_FTS_NONE, uses the plain LIKE search.
			switch (_APPROACH_FTS) {
			case AiGlobalCore.DB_FTS_NONE:
				result = matchLongEncodingLikely(longEncoding, conn);
				break;
			case AiGlobalCore.DB_FTS_NORMAL:
				result = matchLongEncodingFTS(longEncoding, conn);
				break;
			case AiGlobalCore.DB_FTS_NGRAM:
				result = matchLongEncodingNGram(longEncoding, conn);
				break;
			default:
				result = matchLongEncodingLikely(longEncoding, conn);
				break;
			}
		} catch (SQLException e) {
			// if FTS cache exceeded, then transfer to LIKE % search
			try {
				if (_DEBUG_1) System.out.println("FTS cache exceeded, transferring to LIKE % search...");
				// Any SQLException from the chosen path triggers this retry, which reuses the same
				// open connection.
				result = matchLongEncodingLikely(longEncoding, conn);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			conn.close();
		}
		return result;
	}
	
	public Map<Integer, String> matchLongEncodingFTS(String longEncoding, IConn conn) throws SQLException {
		// A limit of -1 selects the query with no LIMIT clause.
		return matchLongEncodingFTS(longEncoding, conn, -1);
	}
	
	/**
	 * Two stages: the MATCH subquery narrows candidate uids, then LIKE filters those rows. Both
	 * patterns are built from the same escaped and encoded term, through regularly and likely
	 * respectively.
	 */
	public Map<Integer, String> matchLongEncodingFTS(String longEncoding, IConn conn, int limit) throws SQLException {
		Map<Integer, String> result = new HashMap<Integer, String>();
		
		ResultSet rs = null;
		longEncoding = StringUtils.escapeFTS(longEncoding);
		String templateSql1 = new StringBuilder("SELECT * FROM ").append(TABLE_NAME).append(" WHERE ")
				.append("uid IN (SELECT uid FROM ").append(TABLE_NAME)
				.append(" WHERE MATCH(long_joins) AGAINST(? IN BOOLEAN MODE)) ")
				.append("AND long_joins LIKE ?").toString();
		String templateSql2 = new StringBuilder("SELECT * FROM ").append(TABLE_NAME).append(" WHERE")
				.append(" uid IN (SELECT uid FROM ").append(TABLE_NAME)
				.append(" WHERE MATCH(long_joins) AGAINST(? IN BOOLEAN MODE) LIMIT ").append(limit).append(")")
				.append(" AND long_joins LIKE ?").toString();
		String templateSql = templateSql1;
		// Only a positive limit caps the subquery; zero or a negative value uses the unlimited
		// query.
		if (limit > 0) {
			templateSql = templateSql2;
		}
		PreparedStatement ps = conn.prepareStatement(templateSql);
		ps.setString(1, regularly(encode(longEncoding))); // pattern for MATCH ... AGAINST
		ps.setString(2, likely(encode(longEncoding))); // pattern for LIKE
		
		rs = ps.executeQuery();
		
		while (rs.next()) {
			result.put(rs.getInt("uid"), decode(rs.getString("long_joins")));
		}
		
		BaseIndex.closeConnection(rs, ps);
		return result;
	}
	
	/**
	 * A single boolean-mode MATCH on long_joins with the literally form of the term, without the
	 * LIKE filter used by matchLongEncodingFTS.
	 */
	private Map<Integer, String> matchLongEncodingNGram(String longEncoding, IConn conn) throws SQLException {
		longEncoding = StringUtils.escapeFTS(longEncoding);
		Map<Integer, String> result = new HashMap<Integer, String>();
		ResultSet rs = null;
		String matchString = "? IN BOOLEAN MODE";
		rs = fullTextMatchWithoutScore(conn, "*", "long_joins", matchString, 
				Arrays.asList(new String[]{encode(longEncoding)}), true);
		while (rs.next()) {
			result.put(rs.getInt("uid"), decode(rs.getString("long_joins")));
		}
		BaseIndex.closeConnection(rs);
		return result;
	}
	
	/**
	 * Searches with LIKE alone, so the term gets no full-text escaping, only encode and likely.
	 */
	private Map<Integer, String> matchLongEncodingLikely(String longEncoding, IConn conn) throws SQLException {
		Map<Integer, String> result = new HashMap<Integer, String>();
		
		ResultSet rs = null;
		String templateSql = new StringBuilder("SELECT * FROM ").append(TABLE_NAME)
					.append(" WHERE long_joins LIKE ?").toString();
		PreparedStatement ps = conn.prepareStatement(templateSql);
		ps.setString(1, likely(encode(longEncoding)));
		
		rs = ps.executeQuery();
		
		while (rs.next()) {
			result.put(rs.getInt("uid"), decode(rs.getString("long_joins")));
		}
		
		BaseIndex.closeConnection(rs, ps);
		return result;
	}
		
	public Map<Integer, String> matchByBriefEncoding(String briefEncoding) {
		
		IConn conn = new Conn();
		Map<Integer, String> result = new HashMap<>();
		
		ResultSet rs = null;
		
		try {
			
			String matchString = "? IN NATURAL LANGUAGE MODE";
			// Commas become spaces, so "a,b" is searched as the two words "a b". A null
			// briefEncoding throws NullPointerException, which the catch below does not handle.
			rs = fullTextMatchWithoutScore(conn, "*", "brief_joins", matchString, 
					Arrays.asList(briefEncoding.replace(',', ' ')), false);
			
			while (rs.next()) {
				result.put(rs.getInt("uid"), rs.getString("brief_joins"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs);
			conn.close();
		}
		return result;
	}
	
	/**
	 * Firstly, replace '(' & ')' in the encoding with ' '
	 * 
	 * Secondly, split the encoding by ' '
	 * 
	 * Thirdly, put all the uids into a Set
	 * 
	 * @param shortEncoding
	 * @return all uids contained in short_joins
	 */
	public Set<Integer> shortJoins2Neighbors(String shortEncoding) {
		
		Set<Integer> result = new HashSet<>();
		
		// For example "(12)(34)" becomes " 12  34 ", whose split yields empty parts that the loop
		// skips, leaving {12, 34}.
		shortEncoding = shortEncoding.replace('(', ' ').replace(')', ' ');
		
		for (String part : shortEncoding.split(" ")) {
			if (part.length() == 0) continue;
			
			// A part that is not an integer throws NumberFormatException out of this method; a
			// null encoding throws NullPointerException at the replace above.
			int uid = Integer.parseInt(part);
			result.add(uid);
		}
		if (_DEBUG_5) System.out.println("[DEBUG-5]8.1 -- uids in : " + result);
		return result;
	}
	
	/**
	 * 
	 * @param parent
	 * @param child
	 * @return True if the designated parent node contains that child node, else False
	 */
	public boolean isComposited(int parent, int child) {
		// Parses with StringUtils.splitByParenthese rather than shortJoins2Neighbors. If no row
		// has the parent uid, findByUid returns null and the next dereference throws.
		boolean result = false;
		
		UniHashEntry ue = findByUid(parent);
		String encoding = ue.getShortEncoding();
		
		for (String s : StringUtils.splitByParenthese(encoding)) {
			// Integer.valueOf(s) is unboxed here, so this compares numbers, not references.
			if (child == Integer.valueOf(s)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	// ########################
	// Begin of Miscellaneous things
	// ########################
	public boolean isChanged()
	{
		// True only when the largest uid has grown since the last call that returned true. The
		// record is shared, so with several callers only the first to see growth gets true.
		// Deletions and updates that leave the maximum unchanged are not detected.
		boolean result = false;
		
		int max = getMaxId();
		
		if (max > recordMaxId.get()) {
			result = true;
			recordMaxId.set(max);
		}
		
		return result;
	}
	private int getMaxId()
	{
		// MAX over an empty table gives one NULL row, which getInt reads as 0. The value -1
		// survives only when the query fails.
		int result = -1;
		
		IConn conn = new Conn();
		final String sql = new StringBuilder("SELECT max(uid) FROM ").append(TABLE_NAME).toString();
		ResultSet rs = null;
		
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, conn);
		}
		
		return result;
	}
	
	/**
	 * Builds SELECT cols FROM table WHERE MATCH(matchCol) AGAINST(matchString). matchString must
	 * hold one ? per element of values, and values are bound in list order.
	 */
	private ResultSet fullTextMatchWithoutScore(
			IConn conn, 
			String cols, 
			String matchCol, 
			String matchString, 
			List<String> values, 
			boolean literally
			) throws SQLException
	{
		
		StringBuilder sb = new StringBuilder();
		
		// Column lists other than "*" are wrapped in parentheses, so "uid" becomes "SELECT (uid)".
		if (cols.trim().equals("*"))
			sb.append("SELECT ").append(cols);
		else 
			sb.append("SELECT (").append(cols).append(")");
		
		sb.append(" FROM ").append(TABLE_NAME).append(" WHERE MATCH(").append(matchCol).append(")");
		sb.append(" AGAINST ").append("(").append(matchString).append(")");
		
		PreparedStatement ps = conn.prepareStatement(sb.toString());
		
		// When literally is true, each value is passed through literally before binding; otherwise
		// it is bound unchanged.
		if (literally) {
			for (int i = 1; i <= values.size(); i++) {
				ps.setString(i, literally(values.get(i - 1)));
			}
		} else {
			for (int i = 1; i <= values.size(); i++) {
				ps.setString(i, values.get(i - 1));
			}
		}
		
		ResultSet rs = ps.executeQuery();
		// The statement closes when the returned ResultSet is closed, so callers must close rs to
		// release it.
		ps.closeOnCompletion();
		
		return rs;
	}
	
	@Deprecated
	public Map<Integer, String> getPlainTexts() {
		
		// Reads a plain_text column for each uid in uid order. Returns null on a database error
		// and an empty map for an empty table.
		final IConn conn = new Conn();
		final String sql = new StringBuilder("SELECT * FROM ").append(TABLE_NAME).append(" order by uid").toString();
		
		Map<Integer, String> result = new HashMap<>();
		
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				final int uid = rs.getInt("uid");
				final String plainText = rs.getString("plain_text");
				result.put(uid, plainText);
			}
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs);
			conn.close();
		}
		return null;
	}
}
