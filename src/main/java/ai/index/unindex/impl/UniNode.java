/*
 * Maps each node in the system to one row of the ai_unindex_node table, which ties a global nid to
 * the node's sub table index, its id inside that sub table, a comments column holding the node's
 * name, and a sub_aspect_table_joins value. Inserts take the nid from getNextAvailableUid and
 * write the row with a prepared statement; lookups select one column by nid, by name or by the sub
 * table pair and keep the value from the last row returned. Most operations come in pairs: the
 * form without a connection gets one from getCurrentConn and closes it, while the IConn form uses
 * the caller's connection and leaves it open so several calls can share it. Most methods print a
 * failure and return a default (-1, 0, false, "", null or an empty collection) instead of
 * throwing; updateSubNode lets SQLException escape.
 */
package ai.index.unindex.impl;

import ai.aspect.BaseAspect;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.NodeRepository;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubAspect;
import ai.index.subindex.impl.SubHash;
import ai.index.subindex.impl.SubNode;
import ai.index.unindex.BaseUnindex;
import ai.utils.StrUtil;
import ai.vertex.BaseVertex;
import ai.vertex.node.NodeData;
import ai.vertex.node.impl.Action;
import ai.vertex.node.impl.Argument;
import ai.vertex.node.impl.Command;
import ai.vertex.node.impl.Measure;
import ai.vertex.node.impl.Target;
import ai.vertex.set.impl.Status;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This table store all node's search-keys from node tables in system. Build the
 * index for search.
 */
public class UniNode extends  BaseUnindex {
	/**
	 * Every statement in this class is built against this table name, so the table is renamed in
	 * this one place.
	 */
	protected static final String Index_Table_Name = "ai_unindex_node";

	
	/**
	 * Held only in memory; no query in this class reads or writes this field.
	 */
	private int nid = 0;
	private String table_joins;

	public String getTableJoins() {
		return table_joins;
	}

	public void setTableJoins(String table_joins) {
		this.table_joins = table_joins;
	}

	public int getNid() {
		return nid;
	}

	/**
	 * Returns the value it stored, so a caller can assign and use the nid in one expression.
	 */
	public  int setNid(int Uid) {
		this.nid = Uid;
		return Uid;
	}
	
	

	/**
	 * Get the max id of uid in unindex table.
	 * 
	 * @return Max id of uid.
	 */
	@Override
	public  int getMaxIndex() {
		// Stays -1 only when the query throws; an empty table gives 0 (see the query below).
		int result = -1;
		IConn conn = getCurrentConn();
		try {
			result = this.getMaxIndex(conn);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The close runs in finally, so the connection is released even when the query fails.
			if (conn != null) {
				conn.close();
			}
		}
		return result;
	}

	/**
	 * Get the max id of uid in unindex table.
	 * 
	 * @param myConn
	 * @return Max id of uid.
	 */
	public  int getMaxIndex(IConn myConn) {
		int result = -1;
		ResultSet rs = null;
		// On an empty table max(nid) returns one row holding SQL NULL, which getInt reads as 0; so
		// 0 means "no rows yet" and -1 means the query itself failed.
		String sql = "select max(nid) from " + Index_Table_Name;
		try {
			rs = myConn.executeQuery(sql);
			// The aggregate yields a single row, so this loop runs once when the query succeeds.
			while (rs.next()) {
				result = rs.getInt(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}
		}
		return result;
	}

	/**
	 * Save this item as an object to index pool.
	 */
	@Override
	public int saveToIndex() {
		// 0 is returned only when saveToIndex(conn) throws; a failed insert comes back from
		// addNode as -1 and is passed through unchanged.
		int result = 0;
		IConn conn = getCurrentConn();
		try {
			result = saveToIndex(conn);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		return result;
	}

	/**
	 * Save this item as an object to index pool.
	 */
	@Override
	public int saveToIndex(IConn conn) {
		// The cast succeeds only when the runtime object is a BaseVertex; otherwise
		// ClassCastException is thrown, which the no-argument saveToIndex catches and reports as
		// 0.
		return addNode((BaseVertex) this, conn);
	}

	

	/**
	 * Add base node object for a defined system nodes
	 * 
	 * @param node       BaseVertex
	 * @param myConn     Database connection.
	 * @return -1 or nid of the node added
	 */
	public int addNode(BaseVertex node, IConn myConn) {
		int result = -1;
		// Prepare data
		int sub_node_table_index = node.getSubIndex();
		int sub_id_in_table = node.getSubId();
		String comments = node.getName();
		// The nid is chosen before the insert; if the insert fails, the value is not returned and
		// the method reports -1 instead.
		int nextId = getNextAvailableUid();

		// SQL
		String sql = new StringBuilder("insert into ").append(UniNode.Index_Table_Name)
				.append("(nid, sub_node_table_index, sub_id_in_table, comments) values(?,?,?,?)").toString();
		PreparedStatement ps = null;
		try {
			ps = myConn.prepareStatement(sql);
			ps.setInt(1, nextId);
			ps.setInt(2, sub_node_table_index);
			ps.setInt(3, sub_id_in_table);
			ps.setString(4, comments);
			int infactRows = ps.executeUpdate();
			// The nid is returned only when the insert changed at least one row; both zero rows
			// and an exception leave result at -1.
			if (infactRows >= 1) {
				result = nextId;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only the statement is closed here because myConn belongs to the caller, who may keep
			// using it.
			BaseIndex.closeConnection(ps);
		}

		return result;
	}

	/**
	 * Add a new Node item to unindex pool.
	 * 
	 * @param node BaseVertex
	 * @return The nid added to unindex or -1 failed.
	 */
	public int addNode(BaseVertex node) {
		int result = -1;
		IConn conn = getCurrentConn();
		try {
			// Delegates to the two-argument form and closes the connection afterwards; the result
			// is -1 when the insert failed.
			result = addNode(node, conn);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
			}
		}

		return result;
	}

	/**
	 * Get count numbers of all data in unindex nodes.
	 * 
	 * @return int
	 */
	public static int getUniNodesCounts() {
		// A failed query also returns 0, so this count cannot tell an empty table apart from an
		// error.
		int counts = 0;
		// This static method opens its own Conn and closes it in finally.
		IConn conn = new Conn();
		ResultSet rs = null;
		// SQL here:
		String sql = new StringBuilder("select count(*) from ").append(UniNode.Index_Table_Name).toString();
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				counts = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}

		}
		return counts;
	}

	/**
	 * A function to find system Node/BaseNode by comments/name
	 * 
	 * @param name
	 * @return BaseNode
	 */
	public static BaseVertex getBaseNode(String name) {
		// Stays null when no row has this name or when the query fails.
		BaseVertex result = null;
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		// SQL
		String sql = new StringBuilder("select nid from ").append(UniNode.Index_Table_Name)
				.append(" where comments = ?").toString();

		int uid = 0;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			rs = ps.executeQuery();
			// Each matching row is loaded through getUniNode and overwrites the previous one, so
			// with duplicate names the vertex of the last returned row wins, and a repository load
			// is paid for every match.
			while (rs.next()) {
				uid = rs.getInt(1);
				result = UniNode.getUniNode(uid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}

		}
		return result;
	}

	/**
	 * Get the instance of UniNode object, by Uid
	 * 
	 * @param uid
	 * @return
	 */
	public static BaseVertex getUniNode(int uid) {
		try {
			// Only IOException is turned into null here; any other exception from the repository
			// reaches the caller.
			return new NodeRepository().getVertex(uid);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Get the list of aspects, edges connections, which connect with the specific
	 * node.
	 * 
	 * @param baseVertex, BaseVertex
	 * @return List of BaseAspect
	 */
	/*
	 * sub_aspect_table_index holds one or more comma separated aspect table
	 * indexes, e.g. 3,4. For each aspect table, the edge_ids where the node is
	 * the parent or the child are loaded as aspect objects.
	 */
	public List<BaseAspect> getBaseAspect(BaseVertex baseVertex) {
		List<BaseAspect> list = new ArrayList<>();

		// The node's uid is matched against both parent_uid and child_uid, so an edge is found
		// whichever end of it the node is on.
		int uid = baseVertex.getUid();
		String sub_aspect_table_index = baseVertex.getSubAspecTableIndex();
		// Prints the node name and its aspect index string to standard output on every call.
		System.out.println(
				new StringBuilder("--name:").append(baseVertex.getName()).append(";--sub_aspect_table_index:").append(sub_aspect_table_index).toString());
		List<SubAspect> aspectList = new ArrayList<>();
		// The string is split before the try block, so a null index string (NullPointerException)
		// or a piece with spaces such as "3, 4" (NumberFormatException from parseInt) escapes this
		// method. "3,4" gives SubAspect(3) and SubAspect(4); "5" gives only SubAspect(5).
		if (sub_aspect_table_index.indexOf(",") != -1) {
			String[] subidsStr = sub_aspect_table_index.split(",");
			for (int i = 0; i < subidsStr.length; i++) {
				aspectList.add(new SubAspect(Integer.parseInt(subidsStr[i])));
			} 
		} else {
			aspectList.add(new SubAspect(Integer.parseInt(sub_aspect_table_index)));
		} 
		IConn conn = null;
		ResultSet rs = null;
		try {
			for (SubAspect aspect : aspectList) {
				conn = getCurrentConn();
				String sql = new StringBuilder("select edge_id from ").append(aspect.getSubTableName())
						.append(" where parent_uid=").append(uid).append(" or child_uid=").append(uid).toString();
				int edge_id = -1;
				rs = conn.executeQuery(sql);
				while (rs.next()) {
					edge_id = rs.getInt(1);
					// The aspect class is loaded by the name SubAspect reports and must have a
					// public constructor taking one int, which receives the edge_id. Any
					// reflection failure jumps to the catch and ends every remaining table, so the
					// caller gets only the aspects built before the failure.
					Class clazz = Class.forName(aspect.getClassName());
					Constructor constructor = clazz.getConstructor(new Class[] { int.class });
					BaseAspect baseAspect = (BaseAspect) constructor.newInstance(edge_id);
					// Each aspect records the aspect table it came from, and its eid is looked up
					// in UniEdge using the pair of that table index and the edge_id.
					baseAspect.setAspectTableIndex(aspect.getSubId()); 
					baseAspect.setEid(new UniEdge().getEid(aspect.getSubId(), edge_id));
					list.add(baseAspect);
				} 
				// The result set is closed after each table, before rs is reused for the next
				// table's query.
				if (rs != null)
					rs.close(); 
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {}
			if (conn != null)
				conn.close(); 
		} 
		return list;
	}

	/**
	 * A function to get Uid by a given node
	 * 
	 * @param nodeName
	 * @return A UID integer.
	 */
	public int getUidByName(String nodeName) {
		// Starts at 0, so an unknown name returns 0 here, whereas getUidByName(String, IConn)
		// returns -1 for the same case.
		int uid = 0;
		IConn conn = getCurrentConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = new StringBuilder("select nid from ").append(UniNode.Index_Table_Name)
				.append(" where comments = ?").toString();
		// Prints the SQL text to standard output on every lookup.
		System.out.println(new StringBuilder("getUidByName:").append(sql).toString());
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, nodeName);
			rs = ps.executeQuery();
			while (rs.next()) {
				uid = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}

		}
		return uid;
	}

	/**
	 * Returns the raw sub_aspect_table_joins text for the node; it is null when no row matches,
	 * when the column is SQL NULL, or when the query fails.
	 */
	public String getAidByUid(int uid) {
		IConn conn = getCurrentConn();
		String aid = getAidByUid(uid, conn);
		closeConnection(conn);
		return aid;
	}

	public String getAidByUid(int uid, IConn conn) {
		String aid = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = new StringBuilder("select sub_aspect_table_joins from ").append(UniNode.Index_Table_Name)
				.append(" where nid = ?").toString();
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, uid);
			rs = ps.executeQuery();
			while (rs.next()) {
				aid = rs.getString(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the result set and statement but not conn, which the caller owns.
			closeConnection(rs, ps);
		}

		return aid;
	}

	/**
	 * Collects the distinct sub_aspect_table_joins values of every node whose sub_node_table_index
	 * is in subIDs, each parsed as a BigInteger.
	 */
	public List<BigInteger> getAspectsJoin(List<Integer> subIDs, IConn conn) {
		List<BigInteger> aspectsJoin = new ArrayList<BigInteger>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = new StringBuilder().append("select distinct ").append("sub_aspect_table_joins")
				.append(" from ").append(UniNode.Index_Table_Name)
				.append(" where sub_node_table_index in (")
				.append(StrUtil.joinSQLInStr(subIDs)).append(")").toString();
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				// A NULL or non-numeric column value makes the BigInteger constructor throw; the
				// catch ends the loop, so only the values parsed before that row are returned.
				aspectsJoin.add(new BigInteger(rs.getString(1)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, ps);
		}

		return aspectsJoin;
	}

	/**
	 * Uses one connection for both the join lookup and the SubHash lookup, then closes it.
	 */
	public List<Integer> getSubIDs(int uid) {
		IConn conn = getCurrentConn();
		List<Integer> subIDs = getSubIDs(uid, conn);
		closeConnection(conn);
		return subIDs;
	}

	public List<Integer> getSubIDs(int uid, IConn conn) {
		SubHash subHash = new SubHash();
		String aid = getAidByUid(uid, conn);
		// null covers both "no row for this uid" and "query failed"; either way the caller gets an
		// empty list instead of an exception.
		if (aid == null) {
			System.out.println(new StringBuilder("[DEBUG] sub_aspect_table_joins not found/null for node: ").append(uid).toString());
			return new ArrayList<Integer>();
		}
		// The joins text must be a plain decimal integer here; a value like "3,4" makes the
		// BigInteger constructor throw NumberFormatException, which this method does not catch.
		// The value's bit positions come from SubHash.getBitPosition and are turned into sub ids
		// by SubHash.getSubIDs on the same connection.
		return subHash.getSubIDs(SubHash.getBitPosition(new BigInteger(aid)), conn);
	}

	/**
	 * A function to get node name/Comments by a giving uid.
	 * 
	 * @param uid Uid
	 * @return A String Comments/Name.
	 */
	public String getNameByUid(int uid) {
		// Stays "" when no row matches or the query fails; a row whose comments is SQL NULL
		// returns null instead.
		String name = "";
		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = new StringBuilder("select comments from ").append(UniNode.Index_Table_Name)
				.append(" where  nid= ").append("'").append(uid).append("'").toString();
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				name = rs.getString(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}

		}
		return name;
	}

	/**
	 * Find the node uid by sub_table id and node id.
	 * 
	 * @param sub_node_table_index
	 * @param sub_id
	 * @return nid of UniNode
	 */
	public int getUidBySubTableIds(int sub_node_table_index, int sub_id) {
		// Stays -1 when no node has this (sub table index, sub id) pair; if several rows match,
		// the last one returned wins.
		int uid = -1;
		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = new StringBuilder("select nid from ").append(UniNode.Index_Table_Name)
				.append(" where sub_node_table_index = ").append(sub_node_table_index)
				.append(" and sub_id_in_table=").append(sub_id).toString();
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				uid = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}

		}
		return uid;
	}

	/**
	 * Returns the nid of every row matching the sub table index and any of the sub ids, as strings
	 * and in the order the database returns them; an empty result and a failed query both give an
	 * empty list.
	 */
	public List<String> getUidBySubTableIds(int sub_node_table_index, List<Integer> subIdList) {
		List<String> result = new ArrayList<>();
		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = new StringBuilder("select nid from ").append(UniNode.Index_Table_Name)
				.append(" where sub_node_table_index = ").append(sub_node_table_index)
				.append(" and sub_id_in_table in (").append(StrUtil.joinSQLInStr(subIdList)).append(")").toString();
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}

			if (conn != null) {
				conn.close();
			}

		}

		return result;
	}

	/**
	 * Same lookup as the two-argument form but on the caller's connection, which stays open; -1
	 * still means no match.
	 */
	public int getUidBySubTableIds(int sub_node_table_index, int sub_id, IConn conn) {
		int uid = -1;
		ResultSet rs = null;
		String sql = new StringBuilder("select nid from ").append(UniNode.Index_Table_Name)
				.append(" where sub_node_table_index = ").append("?").append(" and ")
				.append("sub_id_in_table").append(" = ").append("?").toString();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, sub_node_table_index);
			ps.setInt(2, sub_id);
			rs = ps.executeQuery();
			while (rs.next()) {
				uid = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps);
		}
		return uid;
	}

	/**
	 * Get the node's sub_aspect_table_index.
	 * 
	 * @param sub_node_table_index
	 * @param sub_id
	 * @return Sub aspect table index.
	 */
	public String getSubAspectTableIndex(int sub_node_table_index, int sub_id) {
		// "" means no matching row or a failed query, while null means the row exists but its
		// sub_aspect_table_joins is SQL NULL.
		String sub_aspect_table_index = "";
		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = new StringBuilder("select sub_aspect_table_joins from ").append(UniNode.Index_Table_Name)
				.append(" where sub_node_table_index = ").append(sub_node_table_index)
				.append(" and sub_id_in_table=").append(sub_id).toString();
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				sub_aspect_table_index = rs.getString(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}

		}
		return sub_aspect_table_index;
	}

	/**
	 * Looks up the joins value by name; with duplicate names the last returned row wins, and "" is
	 * returned when none match.
	 */
	public String getSubAspectIndex(String name) {
		String sub_aspect_table_index = "";
		IConn conn = getCurrentConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = new StringBuilder("select sub_aspect_table_joins from ").append(UniNode.Index_Table_Name)
				.append(" where comments = ?").toString();
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			rs = ps.executeQuery();
			while (rs.next()) {
				sub_aspect_table_index = rs.getString(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}

		}
		return sub_aspect_table_index;
	}

	public int getUidByName(String nodeName, IConn conn) {
		// Starts at -1, unlike getUidByName(String), which returns 0 for an unknown name.
		int uid = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = new StringBuilder("select nid from ").append(UniNode.Index_Table_Name)
				.append(" where comments = ?").toString();
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, nodeName);
			rs = ps.executeQuery();
			while (rs.next()) {
				uid = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
		}
		// Only the statement and result set are closed; conn is left open for the caller.
		return uid;
	}

	
	/**
	 * Save Command as a node.
	 * 
	 * @param command
	 * @return boolean, true/false
	 */
	public boolean addNewNode(Command command) {
		// Writes four columns and leaves sub_aspect_table_joins out of the insert. The sub index
		// comes from getSubIndex() with no connection, unlike addNewNode(Command, IConn).
		boolean add = false;
		int nextId = getNextAvailableUid();
		int sub_node_table_index = command.getSubIndex();
		int sub_id_in_table = command.getSubId();
		String comments = command.getName();
		IConn conn = getCurrentConn();
		String sql = new StringBuilder("insert into ").append(UniNode.Index_Table_Name)
				.append("(nid, sub_node_table_index, sub_id_in_table, comments) values(?,?,?,?)").toString();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nextId);
			ps.setInt(2, sub_node_table_index);
			ps.setInt(3, sub_id_in_table);
			ps.setString(4, comments);
			// true only when the insert changed at least one row; an exception leaves add false.
			add = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}
		}
		return add;
	}
	
	
	
	
	/**
	 * Save a new node item as specific type object.
	 * 
	 * @param name
	 * @param subTableID
	 * @param subNodeID
	 * @param conn
	 * @return
	 */
	public boolean addNewNode(String name, int subTableID, int subNodeID, IConn conn) {

		// The nid is chosen here and passed on, so callers that already hold an nid use the
		// five-argument form instead.
		int nextId = getNextAvailableUid();
		return addNewNode(nextId, name, subTableID, subNodeID, conn);
	}

	/**
	 * A function to save a new node item as a specific type object.
	 * 
	 * @param nextId     Nid.
	 * @param name       Comments.
	 * @param subTableID Sub table id reference to.
	 * @param subNodeID  Node_id in subtable.
	 * @param conn       connection.
	 * @return boolean, true/false.
	 */
	public boolean addNewNode(int nextId, String name, int subTableID, int subNodeID, IConn conn) {

		// The caller supplies the nid; the statement is closed but conn stays open, so several
		// inserts can share one connection.
		boolean isAdded = false;
		String sql = new StringBuilder("insert into ").append(UniNode.Index_Table_Name)
				.append("(nid, sub_node_table_index, sub_id_in_table, comments) values(?,?,?,?)").toString();
		PreparedStatement ps = null;

		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nextId);
			ps.setInt(2, subTableID);
			ps.setInt(3, subNodeID);
			ps.setString(4, name);
			isAdded = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
		}

		return isAdded;
	}

	/**
	 * Unlike the Command and Argument forms, this writes sub_aspect_table_joins too, and it takes
	 * the sub id from getSubNodeId(name) rather than getSubId().
	 */
	public boolean addNewNode(Target tr) {
		boolean add = false;
		int nextId = getNextAvailableUid();
		int sub_node_table_index = tr.getSubIndex();
		String sub_aspect_table_joins = tr.getSubAspecTableIndex();
		int sub_id_in_table = tr.getSubNodeId(tr.getName());
		String comments = tr.getName();
		// Opens a fresh Conn instead of calling getCurrentConn; it is closed in finally like the
		// others.
		IConn conn = new Conn();
		String sql = new StringBuilder("insert into ").append(UniNode.Index_Table_Name)
				.append("(nid, sub_node_table_index,sub_aspect_table_joins, sub_id_in_table, comments) values(?,?,?,?,?)")
				.toString();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nextId);
			ps.setInt(2, sub_node_table_index);
			ps.setString(3, sub_aspect_table_joins);
			ps.setInt(4, sub_id_in_table);
			ps.setString(5, comments);
			add = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}
		}
		return add;
	}

	/**
	 * Same five-column insert as the Target form, but on a connection from getCurrentConn.
	 */
	public boolean addNewNode(Action action) {
		boolean add = false;
		int nextId = getNextAvailableUid();
		int sub_node_table_index = action.getSubIndex();
		// This runs before the try, so a null join value throws NullPointerException out of the
		// method before any connection is opened.
		String sub_aspect_table_joins = action.getSubAspectJoin().toString();
		int sub_id_in_table = action.getSubNodeId(action.getName());
		String comments = action.getName();
		IConn conn = getCurrentConn();
		String sql = new StringBuilder("insert into ").append(UniNode.Index_Table_Name)
				.append("(nid, sub_node_table_index,sub_aspect_table_joins, sub_id_in_table, comments) values(?,?,?,?,?)")
				.toString();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nextId);
			ps.setInt(2, sub_node_table_index);
			ps.setString(3, sub_aspect_table_joins);
			ps.setInt(4, sub_id_in_table);
			ps.setString(5, comments);
			add = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}
		}
		return add;
	}

	/**
	 * Same five-column insert as the Target form; the join string is taken as-is from
	 * getSubAspecTableIndex.
	 */
	public boolean addNewNode(Status status) {
		boolean add = false;
		int nextId = getNextAvailableUid();
		int sub_node_table_index = status.getSubIndex();
		String sub_aspect_table_joins = status.getSubAspecTableIndex();
		int sub_id_in_table = status.getSubNodeId(status.getName());
		String comments = status.getName();
		IConn conn = getCurrentConn();
		String sql = new StringBuilder("insert into ").append(UniNode.Index_Table_Name)
				.append("(nid, sub_node_table_index,sub_aspect_table_joins, sub_id_in_table, comments) values(?,?,?,?,?)")
				.toString();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nextId);
			ps.setInt(2, sub_node_table_index);
			ps.setString(3, sub_aspect_table_joins);
			ps.setInt(4, sub_id_in_table);
			ps.setString(5, comments);
			add = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}
		}
		return add;
	}

	/**
	 * Same five-column insert as the Status form, filled from the Measure's own fields.
	 */
	public boolean addNewNode(Measure measure) {
		boolean add = false;
		int nextId = getNextAvailableUid();
		int sub_node_table_index = measure.getSubIndex();
		String sub_aspect_table_joins = measure.getSubAspecTableIndex();
		int sub_id_in_table = measure.getSubNodeId(measure.getName());
		String comments = measure.getName();
		IConn conn = getCurrentConn();
		String sql = new StringBuilder("insert into ").append(UniNode.Index_Table_Name)
				.append("(nid, sub_node_table_index,sub_aspect_table_joins, sub_id_in_table, comments) values(?,?,?,?,?)")
				.toString();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nextId);
			ps.setInt(2, sub_node_table_index);
			ps.setString(3, sub_aspect_table_joins);
			ps.setInt(4, sub_id_in_table);
			ps.setString(5, comments);
			add = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}
		}
		return add;
	}

	/**
	 * Every column value comes from the caller except the nid, which is chosen here.
	 */
	public boolean addNewNode(String comments, String sub_aspect_table_joins, int sub_node_table_index,
			int sub_id_in_table) {
		boolean add = false;
		int nextId = getNextAvailableUid();
		IConn conn = getCurrentConn();
		String sql = new StringBuilder("insert into ").append(UniNode.Index_Table_Name)
				.append("(nid, sub_node_table_index,sub_aspect_table_joins, sub_id_in_table, comments) values(?,?,?,?,?)")
				.toString();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nextId);
			ps.setInt(2, sub_node_table_index);
			ps.setString(3, sub_aspect_table_joins);
			ps.setInt(4, sub_id_in_table);
			ps.setString(5, comments);
			add = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}
		}
		return add;
	}

	/**
	 * true when at least one row has exactly this joins text and this name; both are compared as
	 * strings, so "12" and "012" do not match.
	 */
	public boolean checkExist(String aspect, String name) {
		boolean exists = false;
		IConn conn = getCurrentConn();
		String sql = new StringBuilder("select * from ").append(UniNode.Index_Table_Name)
				.append(" where sub_aspect_table_joins=? and comments=?").toString();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, aspect);
			ps.setString(2, name);
			rs = ps.executeQuery();
			while (rs.next()) {
				exists = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}
		}
		return exists;
	}

	// Get the sub index table number by nid
	public int getNodeTableIndexById(int nid) {
		IConn conn = getCurrentConn();
		int index = getNodeTableIndexById(nid, conn);
		closeConnection(conn);
		return index;
	}

	/**
	 * Stays -1 when no row has this nid or the query fails.
	 */
	public int getNodeTableIndexById(int nid, IConn conn) {
		int result = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = new StringBuilder("select sub_node_table_index from ").append(UniNode.Index_Table_Name)
				.append("  where nid = ").append("?").toString();
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nid);
			rs = ps.executeQuery();
			while (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, ps);
		}
		return result;
	}

	/**
	 * true when any row has this name, including rows of different node types that share it.
	 */
	public boolean checkNameExist(String name) {
		boolean exists = false;
		IConn conn = getCurrentConn();
		String sql = new StringBuilder("select * from ").append(UniNode.Index_Table_Name).append(" where comments=?")
				.toString();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			rs = ps.executeQuery();
			while (rs.next()) {
				exists = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}
		}
		return exists;
	}

	/**
	 * Updates every row with this name, not just one; true when at least one row changed.
	 */
	public boolean updateAspectId(String aspect, String name) {
		boolean flag = false;
		IConn conn = getCurrentConn();
		String sql = new StringBuilder("update ").append(UniNode.Index_Table_Name)
				.append(" set sub_aspect_table_joins=? where comments=?").toString();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, aspect);
			ps.setString(2, name);
			flag = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}
		}
		return flag;
	}

	/**
	 * Uses one connection for the update and closes it afterwards.
	 */
	public boolean updateAspectId(String aspect, int uid) {
		IConn conn = getCurrentConn();
		boolean flag = updateAspectId(aspect, uid, conn);
		if (conn != null)
			conn.close();
		return flag;
	}

	/**
	 * Only the statement is closed; false means no row has this nid or the update threw.
	 */
	public boolean updateAspectId(String aspect, int uid, IConn conn) {
		boolean flag = false;
		String sql = new StringBuilder("update ").append(UniNode.Index_Table_Name)
				.append(" set sub_aspect_table_joins=? where nid=?").toString();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, aspect);
			ps.setInt(2, uid);
			flag = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(ps);
		}
		return flag;
	}

	/**
	 * Returns the update count: 1 for an existing nid and 0 when the nid is absent. SQLException
	 * is declared rather than caught, so failures reach the caller.
	 */
	public int updateSubNode(int subNodeTableIndex, int subIdInTable, int uid, IConn conn) throws SQLException {
		int result = -1;
		String sql = new StringBuilder("update ").append(UniNode.Index_Table_Name).append(" set ")
				.append("sub_node_table_index").append("=?, ").append("sub_id_in_table").append("=? where nid=?")
				.toString();
		PreparedStatement ps = null;
		ps = conn.prepareStatement(sql);
		ps.setInt(1, subNodeTableIndex);
		ps.setInt(2, subIdInTable);
		ps.setInt(3, uid);
		result = ps.executeUpdate();
		BaseIndex.closeConnection(ps);
		return result;
	}

	/**
	 * Returns the joins value of the last row with this name, or "" when none match.
	 */
	public String queryAspectId(String name) {
		String asp = "";
		IConn conn = getCurrentConn();
		String sql = new StringBuilder("select sub_aspect_table_joins from ").append(UniNode.Index_Table_Name)
				.append(" where comments=?").toString();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			rs = ps.executeQuery();
			while (rs.next()) {
				asp = rs.getString(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}
		}
		return asp;
	}

	/**
	 * Save Command as a node.
	 * 
	 * @param command
	 * @return boolean, true/false
	 */
	public boolean addNewNode(Command command, IConn conn) {
		// The nid and the sub index are both taken through conn-taking calls, so every step uses
		// the caller's connection, which is left open.
		boolean add = false;
		int nextId = getNextAvailableUid(conn);
		int sub_node_table_index = command.getSubIndex(conn);
		int sub_id_in_table = command.getSubId();
		String comments = command.getName();

		String sql = new StringBuilder("insert into ").append(UniNode.Index_Table_Name)
				.append("(nid, sub_node_table_index, sub_id_in_table, comments) values(?,?,?,?)").toString();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nextId);
			ps.setInt(2, sub_node_table_index);
			ps.setInt(3, sub_id_in_table);
			ps.setString(4, comments);
			add = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
		}
		return add;
	}

	/**
	 * Same query as getMaxIndex(IConn): 0 for an empty table, -1 only if the query throws.
	 */
	private int getMaxNid(IConn conn) {
		int result = -1;
		String sql = new StringBuilder("select max(nid) from ").append(UniNode.Index_Table_Name).toString();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}
		}
		return result;
	}

	/**
	 * Four-column insert like the Command form; sub_aspect_table_joins is not written.
	 */
	public boolean addNewNode(Argument argument) {
		boolean add = false;
		int nextId = getNextAvailableUid();
		int sub_node_table_index = argument.getSubIndex();
		int sub_id_in_table = argument.getSubId();
		String comments = argument.getName();
		IConn conn = getCurrentConn();
		String sql = new StringBuilder("insert into ").append(UniNode.Index_Table_Name)
				.append("(nid, sub_node_table_index, sub_id_in_table, comments) values(?,?,?,?)").toString();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nextId);
			ps.setInt(2, sub_node_table_index);
			ps.setInt(3, sub_id_in_table);
			ps.setString(4, comments);
			add = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}
		}
		return add;
	}

	/**
	 * With no where clause, this sets every row's joins to "0", a value that getAspectsJoin and
	 * getSubIDs parse as BigInteger zero. It returns true whenever the table had at least one row.
	 */
	public boolean resetAspectJoined() {
		boolean flag = false;
		IConn conn = getCurrentConn();
		String sql = new StringBuilder("update ").append(UniNode.Index_Table_Name)
				.append(" set sub_aspect_table_joins = ?").toString();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, "0");
			flag = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			if (conn != null) {
				conn.close();
			}
		}

		return flag;
	}

	public List<NodeData> getDescByCategory(String category) {
		NodeRepository repo = new NodeRepository();
		// The node ids come from NodeRepository, not from this table.
		Collection<Integer> uids = repo.findNodesByCategory(category);
		List<NodeData> result = new ArrayList<NodeData>();
		for (int nid : uids) {
			try {
				// A node whose load throws IOException is skipped, so the result can be shorter
				// than uids.
				result.add(repo.getNode(nid));
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return result;
	}

	/**
	 * Get the nodeData by the table that linked with node table
	 * 
	 * @param sub_id The id of the SubNode item.
	 * @param table  The name of the node table to be fecting data from.
	 * @return List of NodeData
	 */
	public List<NodeData> getDescByTable(int sub_id, String table) {
		// Works in two passes on one connection. First every row of the given node table becomes a
		// NodeData keyed by node_id, with UID -1 and joins ZERO as placeholders; then the index
		// rows for sub_id fill in the nid and joins where sub_id_in_table equals a node_id. For
		// example, node rows {7:"a", 9:"b"} and an index row (7, 42, "12") give node 7 UID 42 and
		// joins 12, while node 9 keeps -1 and ZERO.
		IConn conn = getCurrentConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		// The table name is appended as-is, and desc is wrapped in backticks because it is a
		// reserved word in MySQL-style SQL.
		String nodeSql = new StringBuilder("select node_id, `desc` from ").append(table).toString();
		String unindexSql = "select sub_id_in_table, nid, sub_aspect_table_joins from " + Index_Table_Name + " where sub_node_table_index=?";

		Map<Integer, NodeData> nodeMap = new HashMap<Integer, NodeData>();
		try 
		{
			ps = conn.prepareStatement(nodeSql);
			rs = ps.executeQuery();
			while (rs.next()) 
			{
				NodeData node = new NodeData();
				node.setUID(-1);
				node.setDesc(rs.getString(2));
				node.setSubAspectJoins(BigInteger.ZERO);
				nodeMap.put(rs.getInt(1), node);
			}
			// The first statement and its result set are closed here because both variables are
			// reused for the second query.
			ps.close();
			rs.close();
			ps = conn.prepareStatement(unindexSql);
			ps.setInt(1, sub_id);
			rs = ps.executeQuery();
			while (rs.next()) 
			{
				// The lookup key is sub_id_in_table, so an index row matches a node only when its
				// sub id equals that node's node_id.
				NodeData node = nodeMap.get(rs.getInt(1));
				if (node == null)
					continue; // 索引行没有对应的节点行
				node.setUID(rs.getInt(2));
				// Only SQLException is caught, so a NULL or non-numeric joins value throws from
				// BigInteger out of this method, after finally has closed the resources.
				node.setSubAspectJoins(new BigInteger(rs.getString(3)));
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeConnection(rs, ps, conn);
		}
		
		// The list follows HashMap order, not node_id order.
		return new ArrayList<NodeData>(nodeMap.values());
	}

	/**
	 * Get Node's comment by its uid
	 * 
	 * @param nidSet
	 * @return
	 */
	public Map<Integer, String> getCommentByNid(Set<Integer> nidSet) 
	{
		IConn conn = getCurrentConn();
		// Opens one connection for the batch lookup and closes it afterwards.
		Map<Integer, String> commentMap = getCommentByNid(nidSet, conn);
		closeConnection(conn);
		return commentMap;
	}

	public Map<Integer, String> getCommentByNid(Set<Integer> nidSet, IConn conn)
	{
		// When the joined list is empty the query is skipped, because an empty IN () list is not
		// valid SQL.
		String nids = StrUtil.joinSQLInStr(nidSet);
		
		Map<Integer, String> commentMap = new HashMap<Integer, String>();
		// SQL here:
		if (nids.equals(""))
			return commentMap;
		
		String sql = new StringBuilder("select nid, comments").append(" from ").append(UniNode.Index_Table_Name).append(" where nid in (")
				.append(nids).append(")").toString();
		ResultSet rs = null;
		try
		{
			rs = conn.executeQuery(sql);
			
			// Nids with no row are simply absent from the map; a failure part-way keeps the
			// entries already read.
			while(rs.next()) 
				commentMap.put(rs.getInt(1), rs.getString(2));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Only the result set is closed; the caller's connection stays open.
			closeConnection(rs);
		}

		return commentMap;
	}
	

	/**
	 * Returns the node's sub_id_in_table column (its id inside its sub table), or -1 when the nid
	 * is absent or the query fails.
	 */
	public int getSubTableIndex(int nid) {
		int index = -1;
		IConn conn = getCurrentConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = new StringBuilder("select sub_id_in_table from ")
				.append(UniNode.Index_Table_Name).append(" where nid=?").toString();
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nid);
			rs = ps.executeQuery();
			while (rs.next()) {
				index = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, ps, conn);
		}
		return index;
	}

	/**
	 * Delete the node item by uid.
	 * 
	 * @param nid
	 * @return true successful/false failed.
	 */
	public boolean deleteUniNode(int nid) {
		// true when a row with this nid was removed; false for an unknown nid or a failed delete.
		boolean flag = false;
		IConn conn = getCurrentConn();
		PreparedStatement ps = null;
		String sql = new StringBuilder("delete from ").append(UniNode.Index_Table_Name).append(" where nid=?")
				.toString();
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nid);
			flag = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(ps, conn);
		}
		return flag;
	}

	/**
	 * Get the sub_node's type and id of the uninode.
	 * 
	 * @param uid
	 * @param conn
	 * @return int[] that have sub_node type info[0] and id of node table [1];
	 */
	public int[] getSubNodeTableInfo(int uid, IConn conn) {
		// Both slots start at 0, so an unknown uid returns {0, 0}, which cannot be told apart from
		// a row that really stores 0 in both columns.
		int[] subNode = new int[2];
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = new StringBuilder("select ").append("sub_node_table_index").append(", ")
				.append("sub_id_in_table").append(" from ").append(UniNode.Index_Table_Name).append(" where nid = ")
				.append("?").toString();
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, uid);
			rs = ps.executeQuery();
			while (rs.next()) {
				subNode[0] = rs.getInt(1);
				subNode[1] = rs.getInt(2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, ps);
		}
		return subNode;
	}

	/**
	 * Get all UIDs in the unindex table.
	 * 
	 * @return List of UID
	 */
	public List<Integer> getAllUids() {
		// Opens its own Conn, unlike most instance methods here, and closes it with the statement
		// and result set.
		IConn conn = new Conn();
		List<Integer> uids = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = new StringBuilder("select nid from ").append(UniNode.Index_Table_Name).toString();
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				uids.add(rs.getInt(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, ps, conn);
		}
		return uids;
	}
	/**
	 * To get UIDs from tableIds list.
	 * @param tableIds
	 * @return List of UID
	 */
	public List<Integer> getAllUids(List<Integer> tableIds) {
		// Returns the nids of all rows whose sub_node_table_index appears in tableIds, on a fresh
		// Conn that is closed in finally.
		IConn conn = new Conn();
		List<Integer> uids = new ArrayList<>();
		String tableIdsStr = StrUtil.joinSQLInStr(tableIds);
		ResultSet rs = null;
		String sql = new StringBuilder("select nid from ").append(UniNode.Index_Table_Name)
				.append(" where sub_node_table_index in (").append(tableIdsStr).append(")").toString();
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				uids.add(rs.getInt(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, conn);
		}

		return uids;
	}

	
}
