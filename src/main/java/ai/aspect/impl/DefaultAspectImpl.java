/*
 * Loads an aspect edge from any aspect table named at runtime, resolving its sub-index through
 * SubAspect instead of a fixed constant.
 */
package ai.aspect.impl;

import ai.aspect.BaseAspect;
import ai.aspect.IAspect;
import ai.dao.Conn;
import ai.dao.IConn;

import java.sql.ResultSet;

public class DefaultAspectImpl extends BaseAspect implements IAspect {
	private String Table_Name;
	private int Table_Index;
		

	public DefaultAspectImpl(int edge_id, String tableName) {
	  this.Table_Name = tableName;
	  this.Table_Index= this.findSubIndex(this.Table_Name);
		this.bind(this.Table_Name,this.Table_Index);
		setEdgeId(edge_id);
		IConn conn = new Conn();
		ResultSet rs = null;
		// Unlike init, this query also reads both weights and desc. If several rows match, the
		// last one wins; if none match, the fields stay unset, and errors are only printed.
		String sql = new StringBuilder("select direction, parent_uid, child_uid, parent_weight, child_weight, comments, `desc` from ").append(this.Aspect_Table_Name)
				 .append(" where edge_id='").append(edge_id).append("'").toString();
		try{
			rs = conn.executeQuery(sql);
			while(rs.next()){
				setDirection(rs.getString(1));
				setParentUid(rs.getInt(2));
				setChildUid(rs.getInt(3));
				setParentWeight(rs.getInt(4));
				setChildWeight(rs.getInt(5));
				setComments(rs.getString(6));
				setDesc(rs.getString(7));
			}
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.closeConnection(rs, conn);
		}
	}
}
