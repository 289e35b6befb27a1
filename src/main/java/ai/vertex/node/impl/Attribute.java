/*
 * Attribute node backed by ai_node_attribute; the id constructor loads name and description from
 * that table, and the other constructors only set fields. saveToLocal returns 0 without writing,
 * so saveNode continues to saveToIndex with id 0.
 */
package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.vertex.node.BaseNode;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Attribute extends BaseNode {
	public static final String Table_Name="ai_node_attribute";
	public static int sub_node_table_index=24;
	
	public Attribute(){
		
	}
	public Attribute(int node_id) {
		super.setNode_id(node_id);
		
		IConn conn = new Conn();
		String sql = "select `name`, `desc` from "+Table_Name+" where node_id="+node_id;
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			// Only the first matching row is used; with no row, name and desc stay null.
			if(rs.next()){
				super.setName(rs.getString("name"));
				super.setDesc(rs.getString("desc"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			BaseIndex.closeConnection(rs, conn);
		}
	}

	public Attribute(int node_id, String name, String desc) {
		super(node_id, name, desc);
	}

	public Attribute(String name, String desc) {
		super(name, desc);
	}

	public Attribute(String name) {
		super(name);
	}

	@Override
	public int saveToLocal(IConn conn) {

		return 0;
	}

}
