/*
 * Maps nodes to the ai_node_element table. The int constructor loads name and desc for a node_id
 * by column label, using only the first matching row. The other constructors pass their values
 * straight to BaseNode. saveToLocal writes nothing and always returns 0.
 */
package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.vertex.node.BaseNode;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Element extends BaseNode{
	public static final String Table_Name = "ai_node_element";
	/**
	 * No constructor here reassigns this static index, so it stays 26 unless other code changes
	 * it.
	 */
	public static int sub_node_table_index = 26;
	public Element(){}
	public Element(int node_id){
		super.setNode_id(node_id);
		IConn conn = new Conn();
		StringBuilder sql = new StringBuilder("select `name`, `desc` from ");
		sql.append(Table_Name).append(" where node_id=").append(node_id);
		ResultSet rs = null;
		try{
			rs = conn.executeQuery(sql.toString());
			if(rs.next()){
				super.setName(rs.getString("name"));
				super.setDesc(rs.getString("desc"));
			}
		}catch(SQLException e){
			// A failed query is only printed, so the node is left with just its id.
			e.printStackTrace();
		}finally{
            BaseIndex.closeConnection(rs, conn);
		}
	}
	@Override
	public int saveToLocal(IConn conn) {
		return 0;
	}
	
	public Element(int node_id, String name, String desc){
		super(node_id, name, desc);
	}
	
	public Element(String name, String desc){
		super(name, desc);
	}
	
	public Element(String name){
		super(name);
	}
}
