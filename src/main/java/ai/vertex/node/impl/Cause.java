/*
 * Cause node backed by ai_node_cause: the constructor loads name and description for a node id by
 * column position, then resolves this table's sub-index through SubNode.
 */
package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.IVertex;
import ai.vertex.node.BaseNode;

import java.sql.ResultSet;

public class Cause extends BaseNode  implements IVertex{
	public static final String Table_Name="ai_node_cause";
	public static int sub_node_table_index =3;
	
	public Cause(int node_id) {
		this.setNode_id(node_id);
		
		
		IConn conn = new Conn();
		String sql = "select * from "+Table_Name+" where node_id="+node_id;
		ResultSet rs = null;
		try{
			 rs = conn.executeQuery(sql);
			// Positions 2 and 3 of select * are taken as name and desc; with several rows the last
			// one wins.
			while(rs.next()){
				this.setName(rs.getString(2));
				this.setDesc(rs.getString(3));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{

			BaseIndex.closeConnection(rs, conn);
		}		
		 this.sub_node_table_index =getSubIndex();
	}

	@Override
	protected int saveToLocal(IConn conn) {
		return 0;
	}

	@Override
	public int getSubIndex() {
		return SubNode.getSubIndex(Table_Name);
	}


}
