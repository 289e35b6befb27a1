/*
 * Maps rows of the ai_node_measure table (name, desc, value, measure, keyword_group_id) to Measure
 * objects and writes them back. The constructors either load name and desc for a node_id or build
 * an object in memory. saveToLocal inserts through a connection the caller supplies and returns
 * the generated key. The query and insert methods each open their own Conn on connName, share the
 * instance fields ps and rs, and release them through closeConn. SQL errors are printed, and the
 * method then returns its default: 0, false, an empty list or null.
 */
package ai.vertex.node.impl;

import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.IVertex;
import ai.vertex.node.BaseNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 测量单元
 */
public class Measure extends BaseNode implements IVertex {

	/**
	 * Table name used by every statement here, and the key passed to SubNode.getSubIndex.
	 */
	public static final String Table_Name = "ai_node_measure";

	/**
	 * Static and starts at 7, but the node_id constructor overwrites it with the looked-up index,
	 * so the most recently loaded instance decides the value every caller sees.
	 */
	public static int sub_node_table_index = 7;
	private String value;
	private String mea;

	public Measure() {

	}

	/**
	 * Fills name and desc from the row with this node_id. With no row, only the node id is set.
	 * With several rows, the last one read wins. Any exception is printed and leaves a partly
	 * filled object.
	 */
	public Measure(int node_id) {
		setNode_id(node_id);
		IConn conn = new Conn();

		String sql = "select `name`, `desc` from " + Table_Name
				+ " where node_id=" + node_id;
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				setName(rs.getString("name"));
				setDesc(rs.getString("desc"));

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, conn);
		}
		sub_node_table_index = this.getSubIndex();
	}

	/**
	 * Builds the object in memory without touching the database. listMeasure and queryOneByName
	 * use it to wrap each row they read.
	 */
	public Measure(int node_id, String name, String desc, String value,
			String measure) {
		super(node_id, name, desc);
		this.value = value;
		this.mea = measure;
	}

	/**
	 * @param name
	 * @param sub_aspect_table_index
	 */
	public Measure(String name, String sub_aspect_table_index) {
		// Only the name and the sub aspect table index string are set here, so value, mea and the
		// node id keep their defaults.
		super(name);
		this.setSubAspecTableIndex(sub_aspect_table_index);
	}

	/**
	 * Inserts this object's five fields using the caller's connection. Returns the first generated
	 * key, or -1 when the insert throws or yields no key. The key set and statement are released
	 * here, but the connection is left to the caller.
	 */
	@Override
	protected int saveToLocal(IConn conn) {
		int result = -1;
		String sql = "insert into " + Table_Name + "(name,`desc`,value,measure,keyword_group_id) values(?,?,?,?,?)";
		ResultSet keys = null;
		try {
			ps = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
			ps.setString(1, getName());
			ps.setString(2, getDesc());
			ps.setString(3, value);
			ps.setString(4, mea);
			ps.setInt(5, getKeyword_group_id());
			ps.executeUpdate();
			keys = ps.getGeneratedKeys();
			if (keys.next())
				result = keys.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(keys, ps);
		}
		return result;
	}

	IConn conn = null;
	/**
	 * Database name given to each Conn the query methods open. It is read from
	 * AiGlobalDB.defaultDB when the instance is created.
	 */
	String connName = AiGlobalDB.defaultDB;

	/**
	 * ps and rs are shared by every query method on this instance. Each call overwrites them and
	 * closes them in its finally block, so calls on one instance must not run at the same time.
	 */
	PreparedStatement ps = null;

	ResultSet rs = null;

	/**
	 * Returns the node_id for an exact name match. It returns 0 when nothing matches or the query
	 * fails, and the last row read when the name is duplicated.
	 */
	public int getSubNodeId(String name) {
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
			closeConn(rs, ps, conn);
		}
		return id;
	}

	@Override
	public int getSubIndex() {

		return SubNode.getSubIndex(Table_Name);
	}

	/**
	 * Inserts the argument, not this object, on a fresh connection. It reports true when the
	 * update count is above 0; use saveToLocal to get the new key instead.
	 */
	public boolean addMeasure(Measure measure) {
		boolean flag = false;
		IConn conn = new Conn(connName);

		String sql = "insert into " + Table_Name + "(name,`desc`,value,measure,keyword_group_id) values(?,?,?,?,?)";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, measure.getName());
			ps.setString(2, measure.getDesc());
			ps.setString(3, measure.getValue());
			ps.setString(4, measure.getMea());
			ps.setInt(5, measure.getKeyword_group_id());
			flag = ps.executeUpdate() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeConn(null, ps, conn);
		}
		return flag;
	}

	/**
	 * Reads the whole table and builds one Measure per row, in the order the database returns
	 * them.
	 */
	public List<Measure> listMeasure() {
		List<Measure> slist = new ArrayList<Measure>();

		IConn conn = new Conn(connName);
		String sql = "select * from " + Table_Name;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				// Reads by position, so it depends on the table's column order. For example, a row
				// (5, "len", "d", "10", "cm") becomes node_id 5, name len, desc d, value 10, mea
				// cm.
				Measure measure = new Measure(rs.getInt(1), rs.getString(2),
						rs.getString(3), rs.getString(4), rs.getString(5));
				slist.add(measure);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeConn(rs, ps, conn);
		}
		return slist;
	}

	/**
	 * Returns every name, duplicates included, or an empty list on error.
	 */
	public List<String> listMeasureName() {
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
			closeConn(rs, ps, conn);
		}
		return slist;
	}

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
			closeConn(rs, ps, conn);
		}
		return id;
	}

	/**
	 * Unlike listMeasure, this reads columns by name. It returns null when nothing matches, and
	 * the last matching row when names repeat.
	 */
	public Measure queryOneByName(String name) {
		Measure mm = null;
		IConn conn = new Conn(connName);
		String sql = "select * from " + Table_Name + " where name=?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			rs = ps.executeQuery();
			while (rs.next()) {
				mm = new Measure(rs.getInt("node_id"), rs.getString("name"),
						rs.getString("desc"), rs.getString("value"),
						rs.getString("measure"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeConn(rs, ps, conn);
		}
		return mm;
	}

	/**
	 * Closes in the order result set, statement, connection, skipping any argument that is null.
	 * It is static, so it can be called without an instance.
	 */
	public static void closeConn(ResultSet rs, PreparedStatement ps,
			IConn conn) {
		try {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getMea() {
		return mea;
	}

	public void setMea(String mea) {
		this.mea = mea;
	}
}
