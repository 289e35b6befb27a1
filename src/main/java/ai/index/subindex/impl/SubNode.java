/*
 * Reads and writes rows of the ai_subindex_node registry table, where each row ties a numeric
 * sub_id to an alias, a sub-table name, a class name, a dimension and an attribute group id. Some
 * lookups open their own connection and close it afterwards. Others take a caller's IConn, close
 * only the statements and result sets they create, and leave the connection open for further
 * calls. Scalar lookups loop over all matching rows and keep the last value read. The public
 * methods print exceptions rather than rethrow them, and return -1, null or an empty collection
 * when nothing matches or a query throws. New rows get their sub_id from getMaxIndex plus one.
 */
package ai.index.subindex.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.BaseSubindex;
import ai.mapping.bitmap.impl.BitCategory;
import ai.utils.StrUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubNode extends BaseSubindex {
	/**
	 * Registry table that almost every query here reads. The exceptions are isNameExist and
	 * getSubIDInTable, which query whatever table the caller names.
	 */
	public static final String Index_Table_Name = "ai_subindex_node";

	/**
	 * Leaves every field unset; setValueFromRS uses it to build each node before filling it from a
	 * row.
	 */
	public SubNode() {
	}

	/**
	 * Loads one registry row into this instance. The sub id is set first, then the other four
	 * fields come from the matching row. If no row matches, only the sub id is set; if several
	 * match, the last row read wins. The id goes into the SQL text inside quotes, so sub_id 7
	 * yields where sub_id='7'.
	 */
	public SubNode(int sub_id) {
		setSubId(sub_id);
		// The connection comes from getCurrentConn and is closed in finally, after the result set.
		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = new StringBuilder().append("select sub_table_name, class, dimension, attr_group_id from ")
				.append(Index_Table_Name).append(" where ").append("sub_id").append("='").append(sub_id).append("'")
				.toString();
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				setSubTableName(rs.getString("sub_table_name"));
				setClassName(rs.getString("class"));
				setDimension(rs.getInt("dimension"));
				setGroupId(rs.getInt("attr_group_id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
			}
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * Returns the largest sub_id, or -1 if the query throws. On an empty table max() gives SQL
	 * NULL, which getInt reads as 0, so the first inserted row gets id 1.
	 */
	@Override
	public int getMaxIndex() {
		int maxID = -1;
		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = new StringBuilder().append("select max(").append("sub_id").append(")").append(" from ")
				.append(Index_Table_Name).toString();
		try {
			rs = conn.executeQuery(sql);
			while (rs.next())
				maxID = rs.getInt(1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, conn);
		}
		return maxID;
	}

	/**
	 * Finds the sub_id for a table name on a new Conn of its own, closed through
	 * BaseIndex.closeConnection after the statement. Returns -1 when no row matches; with
	 * duplicate names the last row read wins.
	 */
	public static int getSubIndex(String tName) {
		int result = -1;
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select sub_id from " + Index_Table_Name + " where sub_table_name=?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, tName);
			rs = ps.executeQuery();
			while (rs.next())
				result = rs.getInt(1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
			}
			BaseIndex.closeConnection(rs, conn);
		}
		return result;
	}

	/**
	 * Same lookup as the one-argument form but on the caller's connection. The result set and
	 * statement are closed here, and the connection stays open for the caller.
	 */
	public static int getSubIndex(String tName, IConn conn) {
		int result = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select sub_id from " + Index_Table_Name + " where sub_table_name=?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, tName);
			rs = ps.executeQuery();
			while (rs.next())
				result = rs.getInt(1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
			}
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
			}
		}
		return result;
	}

	/**
	 * Wraps the two-argument form with a fresh Conn and closes it afterwards. Returns null when
	 * the sub_id is not registered or the query fails.
	 */
	public static String getTableName(int sub_id) {
		IConn conn = new Conn();
		String result = getTableName(sub_id, conn);
		closeConnection(conn);
		return result;
	}

	/**
	 * Only the result set is closed, so the caller keeps ownership of conn.
	 */
	public static String getTableName(int sub_id, IConn conn) {
		String result = null;
		ResultSet rs = null;
		String sql = new StringBuilder().append("select sub_table_name from ").append(Index_Table_Name)
				.append(" where ").append("sub_id").append("='").append(sub_id).append("'").toString();
		try {
			rs = conn.executeQuery(sql);
			while (rs.next())
				result = rs.getString(1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs);
		}
		return result;
	}

	/**
	 * Maps every registered sub_id to its table name. Map keys are unique, so a repeated sub_id
	 * keeps the last table name read.
	 */
	public Map<Integer, String> getNodeTableMap() {
		IConn conn = getCurrentConn();
		String sql = new StringBuilder().append("select ").append("sub_id").append(", ").append("sub_table_name")
				.append(" from ").append(Index_Table_Name).toString();
		ResultSet rs = null;
		Map<Integer, String> tables = new HashMap<>();
		try {
			rs = conn.executeQuery(sql);
			while (rs.next())
				tables.put(rs.getInt(1), rs.getString(2));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, conn);
		}
		return tables;
	}

	/**
	 * Resolves a category name to a group id through SubCategory, then collects the sub ids in
	 * that group through BitCategory. Those ids are passed to getNodeTableName to fetch their
	 * table names.
	 */
	public Map<Integer, String> getNodeTableMap(String category) {
		int gid = new SubCategory().getGIDByName(category);

		List<Integer> subIDList = new BitCategory().getSubIDByGID(gid);
		return getNodeTableName(subIDList);
	}

	/**
	 * Opens a connection from getCurrentConn just for this lookup and closes it after the
	 * shared-connection overload returns.
	 */
	public Map<Integer, String> getNodeTableName(List<Integer> subIDList) {
		IConn conn = getCurrentConn();
		Map<Integer, String> tables = getNodeTableName(subIDList, conn);
		if (conn != null)
			conn.close();
		return tables;
	}

	/**
	 * Returns the alias of each listed sub id, in the order the database returns rows.
	 * StrUtil.joinSQLInStr turns the ids into the text of the IN list. Only the result set is
	 * closed; conn stays with the caller.
	 */
	public List<String> getAliases(List<Integer> subIDList, IConn conn) {
		String subIDs = StrUtil.joinSQLInStr(subIDList);
		List<String> aliases = new ArrayList<>();
		String sql = new StringBuilder().append("select alias from ").append(Index_Table_Name).append(" where ")
				.append("sub_id").append(" in (").append(subIDs).append(")").toString();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next())
				aliases.add(rs.getString(1));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs);
		}
		return aliases;
	}

	/**
	 * Lists the alias of every registry row, using its own Conn, which is closed together with the
	 * result set.
	 */
	public List<String> getAliases() {
		IConn conn = new Conn();
		List<String> aliases = new ArrayList<>();
		String sql = new StringBuilder().append("select alias from ").append(Index_Table_Name).toString();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next())
				aliases.add(rs.getString(1));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, conn);
		}
		return aliases;
	}

	/**
	 * Ownership of conn stays with the caller; only the result set is closed in finally.
	 */
	public Map<Integer, String> getNodeTableName(List<Integer> subIDList, IConn conn) {
		String subIDs = StrUtil.joinSQLInStr(subIDList);

		Map<Integer, String> tables = new HashMap<>();
		// When the joined id string is empty, the empty map is returned before any SQL is built or
		// run.
		if (subIDs.equals(""))
			return tables;

		String sql = new StringBuilder().append("select ").append("sub_id").append(", ").append("sub_table_name")
				.append(" from ").append(Index_Table_Name).append(" where ").append("sub_id").append(" in (")
				.append(subIDs).append(")").toString();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next())
				tables.put(rs.getInt(1), rs.getString(2));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}
		return tables;
	}

	/**
	 * Lists table names that contain ai_node_ anywhere. In SQL LIKE the underscore also matches
	 * any single character, so the pattern is looser than the literal text.
	 */
	public List<String> getNodeTableName() {
		List<String> nodeTableNames = new ArrayList<>();
		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = new StringBuilder().append("select ").append("sub_table_name").append(" from ")
				.append(Index_Table_Name).append(" where ").append("sub_table_name").append(" like ")
				.append("'%ai_node_%'").toString();
		try {
			rs = conn.executeQuery(sql);
			while (rs.next())
				nodeTableNames.add(rs.getString(1));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
			}
			if (conn != null)
				conn.close();
		}
		return nodeTableNames;
	}

	/**
	 * Same query as getNodeTableName() but with the pattern ai_hybrid_. Its connection comes from
	 * getCurrentConn and is closed in finally.
	 */
	public List<String> getHybirdTableName() {
		List<String> hybridTableNames = new ArrayList<>();
		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = new StringBuilder().append("select ").append("sub_table_name").append(" from ")
				.append(Index_Table_Name).append(" where ").append("sub_table_name").append(" like ")
				.append("'%ai_hybrid_%'").toString();
		try {
			rs = conn.executeQuery(sql);
			while (rs.next())
				hybridTableNames.add(rs.getString(1));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
			}
			if (conn != null)
				conn.close();
		}
		return hybridTableNames;
	}

	/**
	 * Returns the sub_ids for the same ai_hybrid_ pattern. It runs on a new Conn that is closed
	 * through BaseIndex.closeConnection.
	 */
	public List<Integer> getHybirdTableIds() {
		List<Integer> hybridTableIds = new ArrayList<>();
		IConn conn = new Conn();
		ResultSet rs = null;
		String sql = new StringBuilder().append("select ").append("sub_id").append(" from ").append(Index_Table_Name)
				.append(" where ").append("sub_table_name").append(" like ").append("'%ai_hybrid_%'").toString();
		try {
			rs = conn.executeQuery(sql);
			while (rs.next())
				hybridTableIds.add(rs.getInt(1));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, conn);
		}
		return hybridTableIds;
	}

	/**
	 * Static lookup of the class column for one sub id on a new Conn. Returns null when the id is
	 * unknown or the query fails.
	 */
	public static String getClassName(int sub_id) {
		String result = null;
		IConn conn = new Conn();
		ResultSet rs = null;
		String sql = new StringBuilder().append("select class from ").append(Index_Table_Name).append(" where ")
				.append("sub_id").append("='").append(sub_id).append("'").toString();
		try {
			rs = conn.executeQuery(sql);
			while (rs.next())
				result = rs.getString(1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
			}
			if (conn != null)
				conn.close();
		}
		return result;
	}

	/**
	 * Lists every registered table name without filtering. Only SQLException is caught here, so a
	 * runtime exception from the connection reaches the caller; the result set and connection are
	 * still closed in finally.
	 */
	public List<String> listSubNames() {
		List<String> sList = new ArrayList<>();
		IConn conn = getCurrentConn();
		String sql = new StringBuilder().append("select ").append("sub_table_name").append(" from ")
				.append(Index_Table_Name).toString();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				String node = rs.getString(1);
				sList.add(node);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
			}
			if (conn != null)
				conn.close();
		}
		return sList;
	}

	/**
	 * Builds one SubNode per registry row through setValueFromRS. The query selects all columns
	 * because that helper reads five named columns.
	 */
	public List<SubNode> listSubTables() {
		List<SubNode> aList = new ArrayList<>();
		IConn conn = getCurrentConn();
		String sql = new StringBuilder().append("select * from ").append(Index_Table_Name).toString();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				SubNode node = setValueFromRS(rs);
				aList.add(node);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
			}

			if (conn != null)
				conn.close();
		}
		return aList;
	}

	/**
	 * Same as listSubTables() but limited to the given ids and run on the caller's connection,
	 * which stays open.
	 */
	public List<SubNode> listSubTables(List<Integer> subIDs, IConn conn) {
		List<SubNode> aList = new ArrayList<>();
		String sql = new StringBuilder().append("select * from ").append(Index_Table_Name).append(" where ")
				.append("sub_id").append(" in (").append(StrUtil.joinSQLInStr(subIDs)).append(")").toString();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				SubNode node = setValueFromRS(rs);
				aList.add(node);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs);
		}

		return aList;
	}

	/**
	 * Copies sub_id, table name, dimension, group id and class from the current row into a new
	 * SubNode; the alias is not read. The caller must already have moved rs onto a row with
	 * next().
	 */
	private SubNode setValueFromRS(ResultSet rs) throws SQLException {
		SubNode node = new SubNode();
		node.setSubId(rs.getInt("sub_id"));
		node.setSubTableName(rs.getString("sub_table_name"));
		node.setDimension(rs.getInt("dimension"));
		node.setGroupId(rs.getInt("attr_group_id"));
		node.setClassName(rs.getString("class"));
		return node;
	}

	/**
	 * Asks whether any registry row has this table name. EXISTS yields 1 or 0, so exists becomes
	 * true only for 1, and it stays false if the query throws.
	 */
	public boolean isTableExit(String table) {
		boolean exists = false;
		IConn conn = getCurrentConn();
		String sql = new StringBuilder().append("SELECT EXISTS(SELECT ").append("sub_table_name").append(" from ")
				.append(Index_Table_Name).append(" WHERE ").append("sub_table_name").append("=?)").toString();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, table);
			rs = ps.executeQuery();
			while (rs.next())
				exists = rs.getInt(1) > 0 ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only the statement and connection are closed; under JDBC, closing a statement also
			// closes its result set.
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
			}
			if (conn != null)
				conn.close();
		}
		return exists;
	}

	/**
	 * Checks whether a row with this name exists in the table the caller gives. The table name
	 * goes into the SQL text, while the name is bound as a parameter.
	 */
	public boolean isNameExist(String name, String table) {
		boolean exists = false;
		IConn conn = getCurrentConn();
		String sql = new StringBuilder().append("SELECT EXISTS(SELECT ").append("name").append(" from ").append(table)
				.append(" WHERE ").append("name").append(" = ?)").toString();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			rs = ps.executeQuery();
			while (rs.next())
				exists = rs.getInt(1) > 0 ? true : false;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
			}
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
			}
			if (conn != null)
				conn.close();
		}
		return exists;
	}

	/**
	 * Reads node_id, not sub_id, for the named row of the given table. Returns -1 when absent;
	 * with several matches the last one read wins.
	 */
	public int getSubIDInTable(String name, String table) {
		int result = -1;
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = new StringBuilder().append("select ").append("node_id").append(" from ").append(table)
				.append(" where ").append("name").append(" = ?").toString();
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			rs = ps.executeQuery();
			while (rs.next())
				result = rs.getInt(1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
			}
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
			}
			if (conn != null)
				conn.close();
		}
		return result;
	}

	/**
	 * Maps an alias to its table name on a new Conn. The result set, statement and connection are
	 * handed to closeConnection together.
	 */
	public String getTableByAlias(String alias) {
		IConn conn = new Conn();
		String result = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = new StringBuilder().append("select ").append("sub_table_name").append(" from ")
				.append(Index_Table_Name).append(" where ").append("alias").append(" = ?").toString();
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, alias);
			rs = ps.executeQuery();
			while (rs.next())
				result = rs.getString(1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, ps, conn);
		}
		return result;
	}

	/**
	 * Wraps the two-argument form with a new Conn and closes it after the lookup. Returns -1 for
	 * an unknown alias.
	 */
	public int getSubIDByAlias(String alias) {
		IConn conn = new Conn();
		int result = getSubIDByAlias(alias, conn);
		closeConnection(conn);
		return result;
	}

	/**
	 * The caller keeps the connection; only the result set and statement are passed to
	 * closeConnection.
	 */
	public int getSubIDByAlias(String alias, IConn conn) {
		int result = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = new StringBuilder().append("select ").append("sub_id").append(" from ").append(Index_Table_Name)
				.append(" where ").append("alias").append(" = ?").toString();
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, alias);
			rs = ps.executeQuery();
			while (rs.next())
				result = rs.getInt(1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, ps);
		}
		return result;
	}

	/**
	 * Inserts a registry row whose sub_id is the current maximum plus one; with ids 1 to 4
	 * present, the new row gets 5. getMaxIndex gets its connection from getCurrentConn rather than
	 * using conn, and a -1 from it stops the insert before any statement is prepared.
	 */
	public boolean addSubNodeTable(String alias, String tableName, String className, int dimension, int attrGid,
			IConn conn) {
		boolean flag = false;
		PreparedStatement ps = null;
		String sql = new StringBuilder().append("insert into ").append(Index_Table_Name)
				.append("(sub_id, alias, sub_table_name, dimension, attr_group_id, class) VALUES (?,?,?,?,?,?)")
				.toString();
		int maxID = getMaxIndex();
		if (maxID < 0) // 查询失败
			return flag;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, maxID + 1);
			ps.setString(2, alias);
			ps.setString(3, tableName);
			ps.setInt(4, dimension);
			ps.setInt(5, attrGid);
			ps.setString(6, className);
			// executeUpdate returns the affected row count, so one inserted row makes the result
			// true.
			flag = ps.executeUpdate() > 0 ? true : false;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Only the statement is closed; conn belongs to the caller.
			closeConnection(ps);
		}
		return flag;
	}

	/**
	 * The sub id arrives as a String and is bound with setString, leaving any conversion to the
	 * database. Returns -1 when no row matches or the query fails.
	 */
	public int getAttrGroupID(String subID, IConn conn) {
		int result = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = new StringBuilder().append("select ").append("attr_group_id").append(" from ")
				.append(Index_Table_Name).append(" where ").append("sub_id").append(" = ?").toString();
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, subID);
			rs = ps.executeQuery();
			while (rs.next())
				result = rs.getInt(1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, ps);
		}
		return result;
	}
}
