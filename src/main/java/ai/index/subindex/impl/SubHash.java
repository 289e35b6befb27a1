/*
 * Assigns each sub id a hash id in ai_subindex_hash, where hash id n stands for bit n-1 of a
 * BigInteger. A set of sub ids can therefore be packed into one number with getHashInteger, then
 * unpacked with getBitPosition followed by getSubIDs. A static hash-id-to-sub-id cache is shared
 * by all instances: getSubIDs fills it, while setSubID, createTable and clearData remove stale
 * entries. Adding without a hash id takes the current maximum plus one.
 */
package ai.index.subindex.impl;

import ai.core.AiGlobalCore;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class SubHash extends BaseIndex {

	public static final String Index_Table_Name = "ai_subindex_hash";
	
	/**
	 * Shared across instances and threads through the synchronized wrapper. Weak keys let entries
	 * disappear, and a missing entry simply falls back to the database.
	 */
	private static Map<Integer, Integer> subIdCache = Collections.synchronizedMap(new WeakHashMap<Integer, Integer>());
	
	/**
	 * Drops and recreates the table, then clears the cache so mappings from the old table are not
	 * served.
	 */
	public void createTable() {
		IConn conn = getCurrentConn();
		
		String dropSQL = new StringBuilder().append("DROP TABLE IF EXISTS ")
				.append(Index_Table_Name).toString();
		String createSQL = new StringBuilder().append("create table ")
				.append(Index_Table_Name).append("(hash_id int auto_increment primary key,")
				.append("sub_id int null").append(")").toString();
		PreparedStatement ps = null;
		try {
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(dropSQL);
			ps.executeUpdate();
			ps.close();
			
			ps = conn.prepareStatement(createSQL);
			ps.executeUpdate();
			subIdCache.clear();

			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeConnection(ps, conn);
		}
	}
	
	public boolean add(int hashID, int subID){
		IConn conn = getCurrentConn();
		
		boolean flag = add(hashID, subID, conn);
		closeConnection(conn);

		return flag;
	}
	
	/**
	 * Returns true only when a row is inserted; an SQL error, such as a hash id already used as
	 * primary key, prints and returns false.
	 */
	public boolean add(int hashID, int subID, IConn conn) {
		boolean flag = false;
		PreparedStatement ps = null;
		String sql = "insert into " + Index_Table_Name
				+ "(hash_id, sub_id) values(?,?)";
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, hashID);
			ps.setInt(2, subID);

			flag = ps.executeUpdate() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeConnection(ps);
		}
		return flag;
	}

	public boolean add(int subID) {
		// getMaxIndex uses its own connection; on an empty table it yields 0, so the first hash id
		// added is 1.
		return add(getMaxIndex() + 1, subID);
	}

	public boolean add(int subID, IConn conn) {
		return add(getMaxIndex() + 1, subID, conn);
	}
	
	public boolean setSubID(int hashID, int subID) {
		boolean flag = false;
		IConn conn = getCurrentConn();
		PreparedStatement ps = null;
		String sql = "update " + Index_Table_Name
				+ " set sub_id = ? where hash_id = ?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, subID);
			ps.setInt(2, hashID);

			flag = ps.executeUpdate() > 0;
			// Evicts the old cached sub id so the next getSubIDs reads the updated row.
			subIdCache.remove(hashID);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeConnection(ps, conn);
		}
		return flag;
	}

	public int getHashID(int subID) {
		IConn conn = getCurrentConn();
		int hashID = getHashID(subID, conn);
		if (conn != null)
			conn.close();
		return hashID;
	}
	
	/**
	 * Hash id n becomes 2^(n-1); for example, hash id 3 gives 4, binary 100.
	 */
	public BigInteger getHashInteger(int subID, IConn conn){
		int hashID = getHashID(subID, conn);
		BigInteger two = new BigInteger("2");
		if (hashID <= 0) // 没有登记的子表没有位
			return BigInteger.ZERO;
		return two.pow(hashID-1);
	}

	public int getHashID(int subID, IConn conn) {
		// Stays 0 when the sub id is not registered, and the last matching row wins if there are
		// several.
		int hashID = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select hash_id from " + Index_Table_Name + " where sub_id = ?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, subID);
			rs = ps.executeQuery();
			while (rs.next()) {
				hashID = rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, ps);
		}

		return hashID;
	}

	public boolean clearData() {
		boolean flag = false;
		IConn conn = getCurrentConn();
		PreparedStatement ps = null;
		String sql = "truncate table " + Index_Table_Name;
		try {
			ps = conn.prepareStatement(sql);
			flag = ps.executeUpdate() > 0;
			// Cached mappings are dropped along with the table rows.
			subIdCache.clear();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeConnection(ps, conn);
		}

		return flag;
	}

	public Map<Integer, Set<Integer>> getHashIDMap() {
		// Groups by sub id, since one sub id may appear under several hash ids.
		Map<Integer, Set<Integer>> map = new HashMap<Integer, Set<Integer>>();

		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = "select hash_id, sub_id from " + Index_Table_Name;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				int subID = rs.getInt(2);
				int hashID = rs.getInt(1);
				if (map.containsKey(subID)) {
					map.get(subID).add(hashID);
				} else {
					Set<Integer> set = new HashSet<Integer>();
					set.add(hashID);
					map.put(subID, set);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, conn);
		}

		return map;
	}

	/**
	 * 根据hashIDs获得subIDs
	 * 
	 * @param hashIDs
	 * @return
	 */
	public List<Integer> getSubIDs(List<Integer> hashIDs) {
		IConn conn = getCurrentConn();
		List<Integer> subIDs = getSubIDs(hashIDs, conn);
		closeConnection(conn);
		
		return subIDs;
	}

	/**
	 * 根据hashIDs获得subIDs
	 * @param ids
	 * @return
	 */
	public List<Integer> getSubIDs(List<Integer> ids, IConn conn) {
		// Cache hits go straight into the result, and only the misses are queried, in a single IN
		// list. Hash ids missing from the table are silently left out.
		List<Integer> result = new ArrayList<Integer>();
		List<Integer> hashIDs = new ArrayList<Integer>();
		for(Integer i : ids) {
			Integer subId = subIdCache.get(i);
			if(subId != null) {
				result.add(subId);
			}else {
				hashIDs.add(i);
			}
		}

		// 拼装字符串
		StringBuilder hashIDStr = new StringBuilder();
		// Joins the missing ids with commas, so [4, 7] gives "4,7".
		for (int i = 0; i < hashIDs.size(); i++) {
			if (i == hashIDs.size() - 1) {
				hashIDStr.append(hashIDs.get(i));
			} else {
				hashIDStr.append(hashIDs.get(i) + ",");
			}
		}
		// Input that is empty or fully cached returns without querying.
		if(hashIDStr.toString().equals("")) {
			return result;
		}
		
		Set<Integer> subIDs = new HashSet<Integer>();

		String sql = new StringBuilder().append("select sub_id, hash_id from ")
				.append(Index_Table_Name).append(" where hash_id in (")
				.append(hashIDStr.toString()).append(")").toString();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				int subID = rs.getInt(1);
				int hashId = rs.getInt(2);
				subIDs.add(subID);
				// Each row read is cached for later calls.
				subIdCache.put(hashId, subID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only the result set is closed; the caller owns the connection.
			closeConnection(rs);
		}
		
		// Database results are deduplicated by the set and appended after the cache hits, so the
		// output order does not follow the input order.
		result.addAll(subIDs);

		return result;
	}

	/**
	 * 获得<hashID, subID>映射表
	 * 
	 * @return
	 */
	public Map<Integer, Integer> getSubIDMap() {
		Map<Integer, Integer> subIDMap = new HashMap<Integer, Integer>();

		String sql = new StringBuilder().append("select hash_id, sub_id")
				.append(" from ").append(Index_Table_Name).toString();
		IConn conn = getCurrentConn();
		ResultSet rs = null;

		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				int hashID = rs.getInt(1);
				int subID = rs.getInt(2);

				subIDMap.put(hashID, subID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			closeConnection(conn);
		}

		return subIDMap;
	}

	/**
	 * 获得hashID->方面名称的映射关系
	 * 
	 * @return
	 */
	public Map<Integer, String> getTableMap() {
		// Joins hash id to sub id with sub id to aspect name from SubAspect, leaving out hash ids
		// whose sub id has no name. Each side opens its own connection.
		Map<Integer, String> aspectMap = new SubAspect().getAspectNameMap();

		Map<Integer, Integer> subIDMap = new SubHash().getSubIDMap();

		// 创建表名的映射关系
		Map<Integer, String> tableMap = new HashMap<Integer, String>();

		for (int hashID : subIDMap.keySet()) {
			String tableName = aspectMap.get(subIDMap.get(hashID));
			if (tableName != null) {
				tableMap.put(hashID, tableName);
			}
		}
		return tableMap;
	}

	@Override
	public int getMaxIndex() {
		// Same convention as elsewhere: -1 on failure, and 0 for an empty table because max()
		// returns NULL.
		int maxID = -1;

		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = "select max(hash_id) from " + Index_Table_Name;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				maxID = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, conn);
		}

		return maxID;
	}

	/**
	 * 计算<BigInteger> num中每一个二进制位为1的位置<br>
	 * 位数超过10240时返回空列表
	 * 
	 * @param num
	 * @return
	 */
	public static List<Integer> getBitPosition(BigInteger num) {
		// Reverses getHashInteger by listing 1-based positions of set bits from the least
		// significant end, so 5 (binary 101) gives [1, 3].
		List<Integer> positions = new ArrayList<Integer>();
		int index = 1;
		while (!num.equals(BigInteger.ZERO)) {
			if (num.and(BigInteger.ONE).equals(BigInteger.ONE)) {
				positions.add(index);
			}
			index++;
			num = num.shiftRight(1);
			// The check runs after each shift, so reaching any bit at position ASPECT_JOINS_MAX or
			// above empties the list. A negative number never shifts down to zero and always ends
			// here with an empty list.
			if (index > AiGlobalCore.ASPECT_JOINS_MAX) {
				positions.clear();
				break;
			}
		}
		return positions;
	}

}
