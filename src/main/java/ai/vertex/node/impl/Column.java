/*
 * Column node backed by ai_node_column: the id constructor loads name and description by column
 * name, then replaces the static sub-table index with SubNode's value for this table; the
 * no-argument constructor leaves 20 in place.
 */
package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.IVertex;
import ai.vertex.node.BaseNode;

import java.sql.ResultSet;

public class Column extends BaseNode  implements IVertex{
	
	public static final String Table_Name="ai_node_column";
	public static int sub_node_table_index =20;


	public Column(){}
	
	public Column(int node_id) {
		super.setNode_id(node_id);		
		IConn conn = new Conn();
		String sql = "select `name`, `desc` from "+Table_Name+" where node_id="+node_id;
		ResultSet rs = null;
		try{
			rs=conn.executeQuery(sql);
			while(rs.next()){
				super.setName(rs.getString("name"));
				super.setDesc(rs.getString("desc"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Runs whether or not the query failed, closing result set and connection.
			BaseIndex.closeConnection(rs, conn);
		}
		sub_node_table_index =this.getSubIndex();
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
