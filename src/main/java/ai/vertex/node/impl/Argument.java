/*
 * Argument node kept in the plain table ai_node_argument. The id constructor reads name and desc
 * for a node_id on its own connection. saveToLocal fills a null or empty desc with the name before
 * handing the insert to DefaultNodeImpl.
 */
package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.IVertex;
import ai.vertex.node.BaseNode;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 参数节点（ai_node_argument），与 Command 相同
 */
public class Argument extends BaseNode implements IVertex {
	// 普通表, 非索引表
	public static final String Table_Name = "ai_node_argument";

	public Argument(String name, String desc) {
		super(name, desc);
	}

	public Argument(int node_id) {
		setNode_id(node_id);
		IConn conn = new Conn();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery("select `name`, `desc` from " + Table_Name + " where node_id=" + node_id);
			// No matching row leaves name and desc unset; several matching rows leave the last
			// row's values.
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

	@Override
	public int getSubIndex() {
		return SubNode.getSubIndex(Table_Name);
	}
}
