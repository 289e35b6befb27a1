/*
 * Loads one hybrid symptom record by node id from ai_hybrid_symptom into the inherited name,
 * description, group and comment fields, and resolves this table's sub-table index through
 * SubNode.
 */
package ai.vertex.hybrid.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.hybrid.BaseHybrid;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Symptom extends BaseHybrid {



	public static final String Table_Name="ai_hybrid_symptom";

	public int keyword_group_id =0;
	/**
	 * The initial 24 is replaced in each constructor by SubNode's index for Table_Name.
	 */
	public static int sub_node_table_index =24;


	public Symptom() { 
		sub_node_table_index =getSubIndex();

	}

	public Symptom(int node_id) {

		this.setNode_id(node_id);
		this.sub_node_table_index =getSubIndex();
		IConn conn = new Conn();
		String sql = "select `name`, `desc`, `gid`, `comments` from "+Table_Name+" where node_id = "+node_id;

		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while(rs.next()) {
				this.setName(rs.getString(1));
				this.setDesc(rs.getString(2));
				this.setGid(rs.getInt(3));
				this.setComments(rs.getString(4));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			// Closes the result set and connection even when the query throws.
			BaseIndex.closeConnection(rs, conn);
		}

	}

	@Override
	public int getSubIndex(){
		return SubNode.getSubIndex(Table_Name);
	}

}
