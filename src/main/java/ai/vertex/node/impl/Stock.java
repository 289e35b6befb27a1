/*
 * Maps a node id to the name and description stored in the stock node table. The id constructor
 * queries that row and copies name and desc into BaseNode. It closes the result set and connection
 * through BaseIndex even when an SQLException is thrown. The other constructors hand their values
 * straight to BaseNode without any database access, and saveToLocal writes nothing and returns 0.
 */
package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.vertex.node.BaseNode;

import java.sql.ResultSet;
import java.sql.SQLException;

@SuppressWarnings("all")
public class Stock extends BaseNode {
	
	public Stock() { };

	public Stock(int node_id) {
		
		/* 设置节点 ID, 加载节点名称, 节点简介 */
		super.setNode_id(node_id);

		IConn conn = new Conn();

		String sql = "select `name`, `desc` from " + Stock.Table_Name + " where node_id=" + node_id;

		ResultSet rs = null;

		try {
			
			rs = conn.executeQuery(sql);

			// Reads only the first row; when no row matches, the node keeps just its id.
			if (rs.next()) {
				
				/* 设置节点名称, 节点简介 */
				super.setName(rs.getString("name"));
				super.setDesc(rs.getString("desc"));
			}
			
		
		} catch (SQLException e) {

			e.printStackTrace();
			
		} finally {
			
			/* 关闭数据库连接 */
			BaseIndex.closeConnection(rs, conn);
		}
	}

	public Stock(int node_id, String name, String desc) {

		super(node_id, name, desc);
	}

	public Stock(String name, String desc) {

		super(name, desc);
	}

	public Stock(String name) {

		super(name);
	}

	/**
	 *
	 * @see ai.vertex.node.BaseNode#saveToLocal(ai.dao.IConn)
	 */
	@Override
	public int saveToLocal(IConn conn) {

		return 0;
	}

	public static final String Table_Name = "ai_node_stock";
	/**
	 * No code in this class changes this value.
	 */
	public static int sub_node_table_index = 30;
}
