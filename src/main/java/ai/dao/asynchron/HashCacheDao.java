/*
 * Stores text strings in the ai_temp_objects table with a tid id and a count.
 * saveTempObjects(list, flag) writes each string at once, incrementing an existing row or
 * inserting one with a generated id. saveTempObjects(list) records counts in the static maps,
 * reuses a stored tid or takes the next seq value, and starts one shared daemon thread. saveToDB
 * writes parallel lists in three passes on separate connections: look up each string, add counts
 * to rows found, then insert the rest with the given ids. giveupDaemon detaches the thread so that
 * a later save starts a new one.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalDB;
import ai.dao.CacheDao;
import ai.dao.Conn;
import ai.dao.IConn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class HashCacheDao extends CacheDao{

	protected static final String REP_TEMP_Table_Name = "ai_temp_objects";
	protected static final String connName = AiGlobalDB.defaultDB;
	
	protected static final int CONCURRENCY_LEVEL = 1;
	protected static final int INN_MAP_MAX = 65536;
	protected static final int NUM_LOOP_MAX = 1024;
	/**
	 * Per string, the number of times saveToMap has seen it while it is in the map; the map is
	 * shared by all instances.
	 */
	public static ConcurrentHashMap<String,Integer> repMapCount = new ConcurrentHashMap<>(INN_MAP_MAX, 0.75f, CONCURRENCY_LEVEL);
	/**
	 * Per string, the tid assigned by saveToMap.
	 */
	public static  ConcurrentHashMap<String,Long> repMapIndex = new ConcurrentHashMap<>(INN_MAP_MAX, 0.75f, CONCURRENCY_LEVEL);
	/**
	 * Last id handed out; saveToMap raises it to the table's max tid first, so a new id is always
	 * above that value.
	 */
	protected static long seq = 0;
	
	protected static HashCacheDaoThread  rpThread = null;
	
	public HashCacheDao() { 
		super();
	}

	public List<Integer> saveTempObjects(List<String> strList, int flag) throws SQLException {
		List<Integer> result = new ArrayList<Integer>();
		IConn conn = new Conn(connName);
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		String selectSql = "select tid"
					+ " from " + REP_TEMP_Table_Name
					+ " where rep_object=?";
		String insertSql = "insert into " + REP_TEMP_Table_Name + "("
					+ "rep_object, "
					+ "description, "
					+ "count) "
					+ "values(?,?,1)";
		String updateSql = "update " + REP_TEMP_Table_Name + " set "
					+ "count=count+1 where "
					+ "tid=?";
		
		try {
			for (String words: strList) {
				ps = conn.prepareStatement(selectSql);
				ps.setString(1, words);
				rs = ps.executeQuery();
				int tid = -1;
				if (rs.next()) {
					tid = rs.getInt("tid");
				}
				rs.close();
				ps.close();
				
				// Only a positive tid counts as an existing row; otherwise a row is inserted.
				if (tid > 0) {
					ps = conn.prepareStatement(updateSql);
					ps.setInt(1, tid);
					ps.executeUpdate();
					result.add(tid);
				} else {
					ps = conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS);
					ps.setString(1, words);
					ps.setString(2, words);
					ps.executeUpdate();
					rs = ps.getGeneratedKeys();
					// The id comes from the generated keys; if none is returned, -1 is added for
					// this string.
					if (rs.next()) {
						tid = rs.getInt(1);
					}
					result.add(tid);
				}
				ps.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is rethrown as SQLException; the finally block closes the statement,
			// result set and connection.
			throw new SQLException(e);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		
		return result;
	}
	
	public List<Long> saveTempObjects(List<String> strList) throws SQLException {
		List<Long> result = saveToMap(strList);
		rpThread=startupDaemon();
		return result;
	}
	
	/**
	 * Synchronized and static so concurrent callers cannot interleave seq increments with map
	 * updates.
	 */
	private static synchronized List<Long> saveToMap(List<String> strList) throws SQLException {
		List<Long> result = new ArrayList<Long>();
		IConn conn = new Conn(connName);
		try {
			ResultSet rs = conn.executeQuery("select max(tid) from " + REP_TEMP_Table_Name);
			if (rs.next())
				seq = Math.max(seq, rs.getLong(1)); // 新的id接在表中最大的tid之后
			rs.close();
			PreparedStatement ps = conn.prepareStatement("select tid from " + REP_TEMP_Table_Name + " where rep_object=?");
			for(String words : strList) {
				int count = 1;
				// A repeat keeps its id; a string passed twice gets count 2 and the same tid both
				// times.
				if(repMapCount.containsKey(words)) {
					count = count + repMapCount.get(words);
					repMapCount.replace(words, count);
				} else {
					// 表中已有的文本沿用它的tid
					ps.setString(1, words);
					rs = ps.executeQuery();
					// With a max tid of 40, seq becomes 40, and a string not in the table gets id
					// 41.
					repMapIndex.put(words, rs.next() ? rs.getLong(1) : ++seq);
					rs.close();
					repMapCount.put(words, count);
				}
				// Ids follow input order, and duplicate strings repeat their id.
				result.add(repMapIndex.get(words));
			}
			ps.close();
		} finally {
			conn.close();
		}
		return result;
	}
	
	public static synchronized HashCacheDaoThread giveupDaemon() {
		HashCacheDaoThread result = rpThread;
		rpThread =null;
		return result;
	}
	
	/**
	 * Creates and starts the daemon only when none is held; otherwise it returns the existing one.
	 */
	private static synchronized HashCacheDaoThread startupDaemon() {
		if(rpThread==null) {
			rpThread = new HashCacheDaoThread();
			rpThread.setDaemon(true);
			rpThread.start();
		}
		return rpThread;
	}
	
	public List<Long> saveToDB(List<Long> indexList, List<String> strList, List<Integer> countList) throws SQLException {
		List<Long> result = new ArrayList<Long>();
		// The three lists are read in parallel up to the size of indexList, so the other two lists
		// need at least that many entries.
		int totalCount = indexList.size();
		long[] myMark = new long[totalCount];

		IConn conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String selectSql = "select tid from " + REP_TEMP_Table_Name + " where rep_object=?";
		String insertSql = "insert into " + REP_TEMP_Table_Name + "(tid, rep_object, description, count"
				+ ") values(?,?,?,?)";
		String updateSql = "update " + REP_TEMP_Table_Name + " set count=count+? where tid=?";
		try {
			conn = new Conn(connName);
			ps = conn.prepareStatement(selectSql);
			for (int i = 0; i < totalCount; i++) {
				String words = strList.get(i);
				ps.setString(1, words);
				rs = ps.executeQuery();
				long tid = -1;
				// If several rows match, the last tid read wins; -1 means none was found.
				while (rs.next()) {
					tid = rs.getLong("tid");
				}
				myMark[i] = tid;
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
			if (conn != null) {
				conn.close();
			}
		}

		try {
			conn = new Conn(connName);
			ps = conn.prepareStatement(updateSql);
			for (int i = 0; i < totalCount; i++) {
				long tid = myMark[i];
				// A string stored as tid 12 with count 3 in countList gets 3 added to its count. A
				// tid of 0 matches neither this test nor the insert test and is returned as 0.
				if (tid > 0) {
					int count = countList.get(i);
					ps.setInt(1, count);
					ps.setLong(2, tid);
					ps.executeUpdate();
				}
				ps = conn.prepareStatement(updateSql);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (conn != null) {
				conn.close();
			}
		}

		try {
			conn = new Conn(connName);
			ps = conn.prepareStatement(insertSql);
			for (int i = 0; i < totalCount; i++) {
				long tid = myMark[i];
				if (tid < 0) {
					int count = countList.get(i);
					long index = indexList.get(i);
					String words = strList.get(i);
					ps.setLong(1, index);
					ps.setString(2, words);
					ps.setString(3, words);
					ps.setInt(4, count);
					ps.executeUpdate();
					// A new string takes its caller-supplied index as its tid; index 41 is
					// inserted as row 41 and returned as 41.
					tid=index;
				}
				myMark[i] = tid;
				ps = conn.prepareStatement(insertSql);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		// Ids are returned in input order, whether they were found or inserted.
		for (int i = 0; i < totalCount; i++) {
			result.add(myMark[i]);
		}
		return result;
	
		
	}

}
