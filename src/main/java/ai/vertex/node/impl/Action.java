/*
 * Action node stored in the plain table ai_node_action. The id constructor loads name and desc for
 * a node_id on its own connection. saveToLocal replaces a null or empty desc with the name before
 * DefaultNodeImpl does the insert. getSubNodeId finds a node_id by name.
 */
package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.IVertex;
import ai.vertex.node.BaseNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 动作节点（ai_node_action），与 Target 相同
 */
public class Action extends BaseNode implements IVertex {
	// 普通表, 非索引表
	public static final String Table_Name = "ai_node_action";

	public Action(String name, String desc) {
		super(name, desc);
	}

	public Action(int node_id) {
		setNode_id(node_id);
		IConn conn = new Conn();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery("select `name`, `desc` from " + Table_Name + " where node_id=" + node_id);
			// With no matching row, name and desc stay unset; if several rows match, the last
			// row's values win.
			while (rs.next()) {
				setName(rs.getString("name"));
				setDesc(rs.getString("desc"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, conn);
		}
	}

	/**
	 * 保存到本地表，返回 node_id，失败返回 -1
	 */
	@Override
	protected int saveToLocal(IConn conn) {
		if (getDesc() == null || getDesc().length() == 0)
			setDesc(getName());
		return DefaultNodeImpl.saveToLocalDefault(conn, Table_Name, this);
	}

	public int getSubNodeId(String name) {
		int id = 0;
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select node_id from " + Table_Name + " where name=?");
			ps.setString(1, name);
			rs = ps.executeQuery();
			// Returns 0 when the name is absent or the query fails; with duplicate names, the last
			// row read wins.
			while (rs.next())
				id = rs.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return id;
	}

	@Override
	public int getSubIndex() {
		return SubNode.getSubIndex(Table_Name);
	}
}
