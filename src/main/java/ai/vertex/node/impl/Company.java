/*
 * Company node: the node_id constructor loads name, desc, abbreviation and founding date from
 * ai_node_company and refreshes the shared sub_node_table_index. saveToLocal writes nothing and
 * returns 0.
 */
package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.vertex.IVertex;
import ai.vertex.node.BaseNode;

import java.sql.Date;
import java.sql.ResultSet;

/**
 * 企业节点
 *
 */
public class Company extends BaseNode implements IVertex {
	public static final String Table_Name = "ai_node_company";//The local table name correspond to this class
	/**
	 * Static and shared by all instances; it holds 1 until the node_id constructor replaces it.
	 */
	public static int sub_node_table_index = 1; //refer to ai.index.subindex.impl.SubNode table to get id
	private String abbreviation;// 缩写
	private Date foundingDate;
	
	public Company(int node_id) {
		setNode_id(node_id);
		IConn conn = new Conn();
		String sql = "select `name`, `desc`, abbreviation, founding_date from " + Table_Name + " where node_id="+node_id;
		ResultSet rs = null;
		try{
			rs = conn.executeQuery(sql);
			// With several rows the last wins; with no row all four fields stay null.
			while(rs.next()) {
				setName(rs.getString(1));
				setDesc(rs.getString(2));
				this.setAbbreviation(rs.getString(3));
				// The timestamp's milliseconds are carried over whole, so the java.sql.Date still
				// holds the time of day.
				this.setFoundingDate(new Date(rs.getTimestamp(4).getTime()));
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
		// Writes nothing and always reports 0.
		return 0;
	}

	@Override
	public int getSubIndex(){
		return ai.index.subindex.impl.SubNode.getSubIndex(Table_Name);
	}
	public Date getFoundingDate() {
		return foundingDate;
	}
	public void setFoundingDate(Date foundingDate) {
		this.foundingDate = foundingDate;
	}
	public String getAbbreviation() {
		return abbreviation;
	}
	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}
}
