/*
 * Handles status set members in ai_set_status: loading one by node id, inserting, listing and name
 * lookups, plus the saveToLocal step used by BaseSet.saveNode. Most query methods open their own
 * connection on the default database, while the prepared statement and result set live in the
 * instance fields ps and rs, which each call overwrites and releases through closeConn.
 * saveToLocal instead borrows the caller's connection and leaves it open so the surrounding
 * transaction can commit or roll back.
 */
package ai.vertex.set.impl;

import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.IVertex;
import ai.vertex.set.BaseSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Status extends BaseSet implements IVertex {

	public Status() {
		super();
		this.getSubIndex();
	}

	public Status(int node_id) {
		this.setNode_id(node_id);
		IConn conn = new Conn();
		String sql = new StringBuilder("select `name`, `desc`,`sid` from ").append(Status.Table_Name)
				.append(" where node_id=").append(node_id).toString();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				this.setName(rs.getString("name"));
				this.setDesc(rs.getString("desc"));
				this.setSid(rs.getInt("sid"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, conn);
		}
		// Caches the looked-up sub-index in the class-wide field shared by all instances.
		sub_node_table_index = this.getSubIndex();
	}

	/**
	 * Builds an object from values already read, without touching the database.
	 */
	public Status(int node_id, String name, String desc) {
		super(name);
		this.setNode_id(node_id);
		this.setDesc(desc);
	}

	public Status(String name, String sub_aspect_table_joins) {
		super(name);
		this.setSubAspecTableIndex(sub_aspect_table_joins);
	}

	public static final String Table_Name = "ai_set_status";
	public static int sub_node_table_index = 6;

	IConn conn = null;
	/**
	 * Database name passed to the connections opened by the lookup, list and insert methods.
	 */
	static String connName = AiGlobalDB.defaultDB;
	PreparedStatement ps = null;
	ResultSet rs = null;

	/**
	 * Looks up the node ID of a status by its name.
	 * 
	 * @param name
	 * @return the node ID, or 0 if not found
	 */
	public int getSubNodeId(String name) {
		int id = 0;
		IConn conn = new Conn(connName);
		String sql = "select node_id from " + Table_Name + " where name=?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			rs = ps.executeQuery();
			// If names repeat, the last matching row's node_id wins; no match leaves 0.
			while (rs.next()) {
				id = rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			Status.closeConn(rs, ps, conn);
		}
		return id;
	}

	@Override
	public int getSubIndex() {
		return SubNode.getSubIndex(Status.Table_Name);
	}

	/*
	 * Add a state information
	 * 
	 * @param status
	 * 
	 * @return true /false
	 */
	public boolean addStatus(Status status) {
		boolean flag = false;
		IConn conn = new Conn(connName);
		String sql = "insert into " + Table_Name + "(`name`,`desc`,keyword_group_id) values(?,?,?)";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, status.getName());
			ps.setString(2, status.getDesc());
			ps.setInt(3, status.getKeyword_group_id());
			// Reports true when at least one row was inserted; sid is not written here, unlike
			// saveToLocal.
			flag = ps.executeUpdate() > 0 ? true : false;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			Status.closeConn(null, ps, conn);
		}
		return flag;
	}

	/*
	 * Gets all the status information
	 * 
	 * @return
	 */
	public List<Status> listStatus() {
		List<Status> slist = new ArrayList<Status>();
		IConn conn = new Conn(connName);

		// Columns of select * are read by position, taking the first three as node id, name and
		// description, so a change to the table's column order changes what these objects hold.
		String sql = "select * from " + Table_Name;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				// Uses the value constructor, so no extra query runs per row.
				Status status = new Status(rs.getInt(1), rs.getString(2), rs.getString(3));
				slist.add(status);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			Status.closeConn(rs, ps, conn);
		}
		return slist;
	}

	/**
	 * Only query state name
	 * 
	 * @return
	 */
	public List<String> listStatusName() {
		List<String> slist = new ArrayList<String>();
		IConn conn = new Conn(connName);
		String sql = "select name from " + Table_Name;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String name = rs.getString(1);
				slist.add(name);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			Status.closeConn(rs, ps, conn);
		}
		return slist;
	}

	/**
	 * Query the corresponding state ID based on name
	 * @param name
	 *            , status's name
	 * @return
	 */
	public int queryIdByName(String name) {
		int id = 0;
		IConn conn = new Conn(connName);
		String sql = "select node_id from " + Table_Name + " where name=?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			rs = ps.executeQuery();
			while (rs.next()) {
				id = rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			Status.closeConn(rs, ps, conn);
		}
		return id;
	}

	/**
	 * Query a corresponding Status object according to the name
	 */
	public Status queryOneByName(String name) {
		Status status = null;
		IConn conn = new Conn(connName);
		String sql = "select * from " + Table_Name + " where name=?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			rs = ps.executeQuery();
			// Returns the last match, or null when no row has that name.
			while (rs.next()) {
				status = new Status(rs.getInt(1), rs.getString(2), rs.getString(3));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			Status.closeConn(rs, ps, conn);
		}
		return status;
	}

	
	/**
	 * @param rs
	 * @param ps
	 * @param conn
	 */
	public static void closeConn(ResultSet rs, PreparedStatement ps, IConn conn) {
		try {
			// Each resource is closed only if present; an exception on one skips closing the later
			// ones.
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected int saveToLocal(IConn conn) {
		int result = -1;
		String sql = "insert into " + Table_Name + "(`name`,`desc`,sid,keyword_group_id) values(?,?,?,?)";
		try {
			ps = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
			ps.setString(1, this.getName());
			ps.setString(2, this.getDesc());
			ps.setInt(3, this.getSetId());
			ps.setInt(4, this.getKeyword_group_id());
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			// Generated key of the inserted row; stays -1 if the insert fails, which makes
			// saveNode roll back.
			while (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// The connection is passed as null because it belongs to saveNode's transaction, which
			// must still commit or roll back on it.
			Status.closeConn(rs, ps, null);
		}
		return result;
	}

	@Override
	public List<BaseSet> dumpItemsWithSid(int sid) {
		List<BaseSet> result = new ArrayList<BaseSet>();
		IConn conn = new Conn(connName);
		try {
			ps = conn.prepareStatement("select node_id from " + Table_Name + " where sid=?");
			ps.setInt(1, sid);
			rs = ps.executeQuery();
			while (rs.next()) {
				// Each item is loaded through the node-id constructor, so every row costs one more
				// query and connection.
				result.add(new Status(rs.getInt(1)));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			Status.closeConn(rs, ps, conn);
		}
		return result;
	}
}
