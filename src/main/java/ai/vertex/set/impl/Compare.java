/*
 * Maps comparison set members to the ai_set_compare table: one constructor loads a row by node id,
 * saveToLocal inserts a row inside the transaction that BaseSet.saveNode opens, and
 * dumpItemsWithSid rebuilds every row of one set. Both constructors refresh the class-wide
 * sub_node_table_index from SubNode, and getSubIndex returns that field.
 */
package ai.vertex.set.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.IVertex;
import ai.vertex.set.BaseSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class Compare extends BaseSet implements IVertex {
	public static final String Table_Name = "ai_set_compare";
	/**
	 * Shared by all instances; holds 8 until the first constructor replaces it with the looked-up
	 * value.
	 */
	public static int sub_node_table_index = 8;
	public Compare(String name) {
		super(name);
		sub_node_table_index = SubNode.getSubIndex(Compare.Table_Name);
	}
	
	public Compare(int node_id){
		super("FromDB");
		this.setNode_id(node_id);
		IConn conn = new Conn();
		String sql = new StringBuilder("select `name`, `desc`,`symbol`,`sid` from ")
		.append(Compare.Table_Name).append(" where node_id=")
		.append(node_id).toString();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			// If several rows match, the last one's values remain; if none match, the name stays
			// "FromDB" and sid keeps its default of -1.
			while(rs.next()){
				this.setName(rs.getString("name"));
				this.setDesc(rs.getString("desc"));
				this.symbol = rs.getString("symbol");
				this.setSid(rs.getInt("sid"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			BaseIndex.closeConnection(rs, conn);
		}
		sub_node_table_index = SubNode.getSubIndex(Compare.Table_Name);		
	}
	@Override
	public int getSubIndex() {
		return Compare.sub_node_table_index;
	}
	public String symbol="";
	public static List<BaseSet> items;
	@Override
	protected int saveToLocal(IConn conn) {
		int result=-1;
    	// An empty or null description falls back to the name, e.g. name "gt" with no desc stores
    	// "gt" in both columns.
    	if(this.getDesc()==null || this.getDesc().length()==0){
			this.setDesc(this.getName());
		}
		String sql
			= new StringBuilder("insert into ").append(Compare.Table_Name)
			.append("(name, `desc`, symbol, keyword_group_id, sid) values(?,?,?,?,?)")
			.toString();
		int infactRows;
		try {
			PreparedStatement ps = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
			ps.setString(1, this.getName());
			ps.setString(2, this.getDesc());
			ps.setString(3, this.symbol);
			ps.setInt(4, this.getKeyword_group_id());
			// Set id that saveNode assigns before calling this method.
			ps.setInt(5, this.getSetId());
			infactRows = ps.executeUpdate();
			if(infactRows>=1){
				// 本次插入的node_id（表中最大的可能是别人刚插入的）
				ResultSet rs = ps.getGeneratedKeys();
				while(rs.next()){
					result = rs.getInt(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays -1 when no row is inserted or an exception occurs, which makes saveNode roll back.
		return result;
	}
	@Override
	public List<BaseSet> dumpItemsWithSid(int sid) {
		List<BaseSet> result=new ArrayList<>();
	    IConn conn = new Conn();
	    String sql = new StringBuilder("select node_id, name, `desc`, symbol from ").append(Table_Name)
    	.append(" where sid=").append(sid).toString();
		try{
		    int node_id = -1;
		    String name = "";
	    	ResultSet rs = conn.executeQuery(sql); 
	    	while(rs.next()){
	    		node_id=rs.getInt(1);
	    		name = rs.getString(2);
	    		// Built through the name constructor, so each item also refreshes the shared
	    		// sub-index; sid is not set on the items.
	    		Compare item = new Compare(name);
	    		item.setNode_id(node_id);
	    		item.setDesc(rs.getString(3));
	    		item.symbol = rs.getString(4);
	    		result.add(item);
	    	}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(conn!=null){
			    conn.close();
			    conn=null;
			}	
		}
		return result;
	}
}
