/*
 * Reads the dictionary registry table, where each row holds an alias, a table name, a sub id, a
 * dimension, a group id and a class name, and maps words to did values through the Chinese and
 * English dictionary tables joined with ai_unindex_dict. Overloads without an IConn open a
 * connection with getCurrentConn, delegate, and close it. Overloads that take an IConn close only
 * their own statement and result set, so the caller keeps and closes the connection. Every query
 * method catches its exceptions, prints them and returns the partial or default result.
 */
package ai.index.subindex.impl;

import ai.dao.IConn;
import ai.index.subindex.BaseSubindex;
import ai.index.subindex.SubDictInfo;
import ai.utils.StrUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 实现不同字典类型的扩展
 */
public class SubDict extends BaseSubindex {
	
	/**
	 * Registry table queried by every lookup here, including the static getDictIdByTable.
	 */
	public static final String Index_Table_Name = "ai_subindex_dict";
	
	/**
	 * 通过别名得到子字典信息
	 * @param alias
	 * @return
	 */
	public SubDictInfo getSubDictByAlias(String alias){
		// Builds a SubDictInfo from the first row whose alias matches, so any later rows with the
		// same alias are ignored.
		IConn conn = getCurrentConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select * from " + Index_Table_Name + " where alias=?";
		try { 
			int subId = -1;
			int dimension = -1;
			int dictGroup = -1;
			ps = conn.prepareStatement(sql);
			ps.setString(1, alias);
			rs = ps.executeQuery();
			while (rs.next()) {
				String tableName = rs.getString("sub_table_name");
				subId = rs.getInt("sub_id");
				dimension = rs.getInt("dimension");
				dictGroup = rs.getInt("dict_group_id");
				String className = rs.getString("class");
				
				SubDictInfo info = new SubDictInfo(subId, alias, tableName);
				info.setDictGroup(dictGroup);
				info.setDimension(dimension);
				Class<?> c = null;
				// A class name that cannot be loaded leaves c null, and the info is still returned
				// with no class type.
				try {
					c = Class.forName(className);
				} catch (Exception e) {
				}
				info.setClassType(c);
				return info;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after the early return inside the loop, so the statement and connection
			// are closed on every path.
			closeConnection(rs, ps, conn);
		}
		// Reached only when no row matches or the query throws.
		return null;
	}
	
	public SubDictInfo getSubDictById(int subId){
		// Same as the alias lookup, but keyed by sub_id, and the alias is read from the row.
		IConn conn = getCurrentConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select * from " + Index_Table_Name + " where sub_id=?";
		try { 
			int dimension = -1;
			int dictGroup = -1;
			ps = conn.prepareStatement(sql);
			ps.setInt(1, subId);
			rs = ps.executeQuery();
			while (rs.next()) {
				String tableName = rs.getString("sub_table_name");
				String alias = rs.getString("alias");
				dimension = rs.getInt("dimension");
				dictGroup = rs.getInt("dict_group_id");
				String className = rs.getString("class");
				
				SubDictInfo info = new SubDictInfo(subId, alias, tableName);
				info.setDictGroup(dictGroup);
				info.setDimension(dimension);
				Class<?> c = null;
				try {
					c = Class.forName(className);
				} catch (Exception e) {
				}
				info.setClassType(c);
				return info;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, ps, conn);
		}
		return null;
	}
	
	/**
	 * 获得所有表的别名
	 * @return
	 */
	public List<String> getTableAlias() {
		// On a failure partway through, the aliases read so far are still returned.
		List<String> aliases = new ArrayList<String>();
		
		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = "select alias from " + Index_Table_Name;
		try {
			
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				String alias = rs.getString(1);
				aliases.add(alias);
			}
		} catch (Exception e) {
			e.printStackTrace();
        } finally {
        	closeConnection(rs, conn);
        }
		
		return aliases;
	}
	
	public String getTableNameByAlias(String alias){
		// The loop overwrites tableName on each row, so the last matching row wins, and null means
		// no match or an error.
		String tableName = null;
		
		IConn conn = getCurrentConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select sub_table_name from " + Index_Table_Name + " where alias=?";
		try {
			
			ps = conn.prepareStatement(sql);
			ps.setString(1, alias);
			rs = ps.executeQuery();
			while (rs.next()) {
				tableName = rs.getString(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
        } finally {
        	closeConnection(rs, ps, conn);
        }
		
		return tableName;
	}
	
	/**
	 * 根据字典别名得到字典的ID
	 * @param alias
	 * @return
	 */
	public int getTableIDByAlias(String alias){
		// Opens its own connection and closes it after the shared overload returns.
		IConn conn = getCurrentConn();
		int tableID = getTableIDByAlias(alias, conn);
		closeConnection(conn);
		
		return tableID;
	}
	
	/**
	 * 根据字典别名得到字典的ID
	 * @param alias
	 * @return
	 */
	public int getTableIDByAlias(String alias, IConn conn){
		// Stays -1 when the alias is not registered, and the last matching row wins if there are
		// several.
		int tableID = -1;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select sub_id from " + Index_Table_Name + " where alias=?";
		try {
			
			ps = conn.prepareStatement(sql);
			ps.setString(1, alias);
			rs = ps.executeQuery();
			while (rs.next()) {
				tableID = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
        } finally {
        	// The caller's connection is left open on purpose; only this method's statement and
        	// result set are closed.
        	closeConnection(rs, ps);
        }
		
		return tableID;
	}
	
	/**
	 * Static, so it can run without an instance, but it relies on the caller's open connection and
	 * returns -1 for an unregistered table name.
	 */
	public static int getDictIdByTable(String table, IConn conn){
		int tableID = -1;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select sub_id from " + Index_Table_Name + " where sub_table_name=?";
		try {
			
			ps = conn.prepareStatement(sql);
			ps.setString(1, table);
			rs = ps.executeQuery();
			while (rs.next()) {
				tableID = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
        } finally {
        	closeConnection(rs, ps);
        }
		
		return tableID;
	}
	
	/**
	 * 获得所有字典的ID->表名的映射关系
	 * @return
	 */
	public Map<Integer, String> getTableMap() {
		// Keys are sub ids, so a repeated sub_id keeps only the last table name read.
		Map<Integer, String> map = new HashMap<Integer, String>();
		
		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = "select sub_id, sub_table_name from " + Index_Table_Name;
		try {
			
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				int subID = rs.getInt(1);
				String tableName = rs.getString(2);
				map.put(subID, tableName);
			}
		} catch (Exception e) {
			e.printStackTrace();
        } finally {
        	closeConnection(rs, conn);
        }
		
		return map;
	}

	/**
	 * 获得所有字典的表名
	 * @return
	 */
	public List<String> getTableNames() {
		List<String> tables = new ArrayList<String>();
		
		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = "select sub_table_name from " + Index_Table_Name;
		try {
			
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				String tableName = rs.getString(1);
				tables.add(tableName);
			}
		} catch (Exception e) {
			e.printStackTrace();
        } finally {
        	closeConnection(rs, conn);
        }
		
		return tables;
	}
	
	public Map<Integer, String> getAllCommentMap(){
		// Merges the id-to-comment maps of every registered table; if two tables share an id, the
		// table listed later overwrites the earlier one. The table list and each table's read use
		// separate connections.
		Map<Integer, String> map = new HashMap<Integer, String>();
		
		List<String> tables = getTableNames();
		for (String table : tables) {
			map.putAll(getCommentMap(table));
		}
		
		return map;
	}
	
	public Map<Integer, String> getCommentMap(String table){
		Map<Integer, String> map = new HashMap<Integer, String>();
		
		IConn conn = getCurrentConn();
		ResultSet rs = null;
		// The table name goes straight into the statement text, so it must name a table that has
		// id and comments columns.
		String sql = new StringBuilder("select id, comments ").append(" from ").append(table).toString();
		try {
			
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				int id = rs.getInt(1);
				String comments = rs.getString(2);
				map.put(id, comments);
			}
		} catch (Exception e) {
			e.printStackTrace();
        } finally {
        	closeConnection(rs, conn);
        }
		
		return map;
	}

	/**
	 * 获得词语的did集合
	 * 目前仅适用于英语和中文
	 * @return
	 */
	public Set<Integer> getWordDidSet2(String[] words) {
		// Loads both full word maps on every call. Chinese entries overwrite English ones with the
		// same key, and each input word is looked up in lowercase, with misses skipped.
		Map<String, Integer> wordMap = getEnglishWordMap();
		wordMap.putAll(getChineseWordMap());
		
		Set<Integer> didSet = new HashSet<Integer>();
		for (String word : words) {
			Integer did = wordMap.get(word.toLowerCase());
			if (did != null)
				didSet.add(did);
		}
		
		return didSet;
	}
	
	/**
	 * 获得词语的did集合
	 * 目前仅适用于英语和中文
	 * @return
	 */
	public Set<Integer> getWordDidSet(String[] words) {
		// One connection serves both the English and the Chinese query and is closed afterwards.
		IConn conn = getCurrentConn();
		
		Set<Integer> didSet = getWordDidSet(words, conn);
		closeConnection(conn);
		
		return didSet;
	}
	
	/**
	 * 获得词语的did集合
	 * 目前仅适用于英语和中文
	 * @return
	 */
	public Set<Integer> getWordDidSet(String[] words, IConn conn){
		// The English result is a fresh HashSet, so the Chinese dids can be added to it directly,
		// giving the union of both languages.
		Set<Integer> didSet = getEnglishWordDidSet(words, conn);
		didSet.addAll(getChineseWordDidSet(words, conn));
		
		return didSet;
	}
	
	/**
	 * 获得中文词语对应的did集合
	 * 例如[1,2,6]
	 * @return
	 */
	public Set<Integer> getChineseWordDidSet(String words[]){
		IConn conn = getCurrentConn();
		
		Set<Integer> didSet = getChineseWordDidSet(words, conn);
		closeConnection(conn);
		
		return didSet;
	}
	
	/**
	 * 获得中文词语对应的did集合
	 * 例如[1,2,6]
	 * @return
	 */
	public Set<Integer> getChineseWordDidSet(String words[], IConn conn){
		Set<Integer> didSet = new HashSet<Integer>();
		
		// The joined string is used only to detect empty input, which returns an empty set without
		// querying; the words themselves are bound through placeholders.
		String inWords = StrUtil.joinSQLInStr(words);
		if(inWords.equals("")) return didSet;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Dictionary words are lowercased and limited to entries with sub_dict_table_index 1. The
		// IN list gets one placeholder per word, so three words give "?,?,?".
		String sql = new StringBuilder()
			.append(" select did from (")
			.append(" select LOWER(b.word) word, a.did from ai_unindex_dict a, ai_dict_chinese b")
			.append(" where a.sub_id_in_table = b.id")
			.append(" and a.sub_dict_table_index = ").append(1)
			.append(") word_did_dict where word in (").append(buildPlaceholders(words.length)).append(")")
			.toString();
		
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < words.length; i++) {
				// JDBC parameters are 1-based, hence i + 1, and lowercasing the input matches the
				// lowercased dictionary words.
				ps.setString(i + 1, words[i].toLowerCase()); // 与小写的词典词比较
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				int did = rs.getInt(1);
				didSet.add(did);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, ps);
		}
		
		return didSet;
	}
	
	/**
	 * 获得英文词语对应的did集合
	 * 例如[1,2,6]
	 * @return
	 */
	public Set<Integer> getEnglishWordDidSet(String words[]){
		IConn conn = getCurrentConn();
		
		Set<Integer> didSet = getEnglishWordDidSet(words, conn);
		closeConnection(conn);
		
		return didSet;
	}
	
	/**
	 * 获得英文词语对应的did集合
	 * 例如[1,2,6]
	 * @return
	 */
	public Set<Integer> getEnglishWordDidSet(String words[], IConn conn){
		// Mirrors the Chinese lookup, but against the English table with sub_dict_table_index 2.
		Set<Integer> didSet = new HashSet<Integer>();
		
		String inWords = StrUtil.joinSQLInStr(words);
		if(inWords.equals("")) return didSet;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = new StringBuilder()
			.append(" select did from (")
			.append(" select LOWER(b.word) word, a.did from ai_unindex_dict a, ai_dict_english b")
			.append(" where a.sub_id_in_table = b.id")
			.append(" and a.sub_dict_table_index = ").append(2)
			.append(") word_did_dict where word in (").append(buildPlaceholders(words.length)).append(")")
			.toString();
		
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < words.length; i++) {
				// Each word is bound at position i + 1 in lowercase to match LOWER(b.word).
				ps.setString(i + 1, words[i].toLowerCase()); // 与小写的词典词比较
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				int did = rs.getInt(1);
				didSet.add(did);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, ps);
		}
		
		return didSet;
	}
	
	private static String buildPlaceholders(int count) {
		// Joins count question marks with commas, so 3 gives "?,?,?" and 0 gives an empty string.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) sb.append(",");
			sb.append("?");
		}
		return sb.toString();
	}
	
	/**
	 * 得到英文词语->did的Map
	 * @return
	 */
	public Map<String, Integer> getEnglishWordMap(){
		// Keys are lowercased by the query, and a word listed more than once keeps the last did
		// read.
		Map<String, Integer> map = new HashMap<String, Integer>();
		
		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = new StringBuilder()
			.append(" select LOWER(b.word), a.did")
			.append(" from ai_unindex_dict a, ai_dict_english b")
			.append(" where a.sub_id_in_table = b.id")
			.append(" and a.sub_dict_table_index = ").append(2)
			.toString();
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				String word = rs.getString(1);
				int id = rs.getInt(2);
				map.put(word, id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, conn);
		}
		
		return map;
	}
	
	/**
	 * 得到中文词语->did的Map
	 * @return
	 */
	public Map<String, Integer> getChineseWordMap(){
		// Unlike the English map, words are kept exactly as stored.
		Map<String, Integer> map = new HashMap<String, Integer>();
		
		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = new StringBuilder()
			.append(" select b.word, a.did")
			.append(" from ai_unindex_dict a, ai_dict_chinese b")
			.append(" where a.sub_id_in_table = b.id")
			.append(" and a.sub_dict_table_index = ").append(1)
			.toString();
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				String word = rs.getString(1);
				int id = rs.getInt(2);
				map.put(word, id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, conn);
		}
		
		return map;
	}

	@Override
	public int getMaxIndex() {
		// Stays -1 only when the query fails or returns no row; on an empty table max() is SQL
		// NULL, which getInt reads as 0.
		int maxID = -1;
		
		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = "select max(sub_id) from " + Index_Table_Name;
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
	
}
