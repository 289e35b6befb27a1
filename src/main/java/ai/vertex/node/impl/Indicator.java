package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.IVertex;
import ai.vertex.node.BaseNode;

import java.sql.ResultSet;

public class Indicator extends BaseNode implements IVertex{
	public static final String Table_Name = "ai_node_indicator";
	public static int sub_node_table_index = 13;
	/**
	 * Loads name and desc of the given node from the database.
	 * */
	public Indicator(int node_id){
        // Reads the columns by label. If several rows match, the last row's values remain.
        this.setNode_id(node_id);
        IConn conn = new Conn();
        StringBuilder sql = new StringBuilder("select `name`, `desc` from ");
        sql.append(Table_Name).append(" where node_id=").append(node_id);
        ResultSet rs = null;
        try{
        	rs = conn.executeQuery(sql.toString());
            while(rs.next()){
            	this.setName(rs.getString("name"));
            	this.setDesc(rs.getString("desc"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            BaseIndex.closeConnection(rs, conn);
        }
        
        // Replaces the static index, initially 13, for all instances.
        Indicator.sub_node_table_index = this.getSubIndex();
	}
	
	
    @Override
	protected int saveToLocal(IConn conn) {
		// Always returns 0 and writes nothing.
		return 0;
	}
    
	/**
	 * @return the sub node table index of this node's table.
	 * */
	@Override
	public int getSubIndex() {
		return SubNode.getSubIndex(Table_Name);
	}
	//============New methods for indicator node============
	private String value;
	
	private String measure;
	

	/**
	 * @return the sub_node_table_index
	 */
	public static int getSub_node_table_index() {
		return sub_node_table_index;
	}


	/**
	 * @param sub_node_table_index the sub_node_table_index to set
	 */
	public static void setSub_node_table_index(int sub_node_table_index) {
		// A value set here lasts only until the next constructor call, since both constructors
		// recompute the index.
		Indicator.sub_node_table_index = sub_node_table_index;
	}


	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}


	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}


	/**
	 * @return the measure
	 */
	public String getMeasure() {
		return measure;
	}


	/**
	 * @param measure the measure to set
	 */
	public void setMeasure(String measure) {
		this.measure = measure;
	}


	public static String getTable_Name() {
		return Table_Name;
	}
	
	public Indicator(){
		// Even the no-arg constructor queries SubNode and overwrites the shared static index.
		Indicator.sub_node_table_index = this.getSubIndex();
	}
    
	
	

}
