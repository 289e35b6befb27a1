/*
 * Component node: its constructor loads name and desc for a node_id from ai_node_component and
 * refreshes the shared index; saveToLocal writes nothing and returns 0.
 */
package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.vertex.IVertex;
import ai.vertex.node.BaseNode;

import java.sql.ResultSet;

public class Component extends BaseNode implements IVertex {

	public static final String Table_Name = "ai_node_component";//The local table name correspond to this class
	/**
	 * Static; holds 1 until a constructor replaces it.
	 */
	public static int sub_node_table_index = 1; //refer to ai.index.subindex.impl table to get id
	
	public Component(int node_id) {
		setNode_id(node_id);
		IConn conn = new Conn();
		String sql = "select `name`, `desc` from " + Table_Name + " where node_id="+node_id;
		ResultSet rs = null;
		try{
			rs = conn.executeQuery(sql);
			// With several rows the last wins; with none, name and desc stay unset.
			while(rs.next()) {
				setName(rs.getString(1));
				setDesc(rs.getString(2));
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			BaseIndex.closeConnection(rs, conn);
		}
		sub_node_table_index = getSubIndex();
	}
	
	@Override
	protected int saveToLocal(IConn conn) {
		return 0;
	}

	@Override
	public int getSubIndex(){
		return ai.index.subindex.impl.SubNode.getSubIndex(Table_Name);
	}
}
