/*
 * Extends the base node for the ai_node_keywords table with in-memory keyword data: dimension, key
 * name and description, parent id, feature string and a long hash digest. The int constructor
 * loads only the base name and desc from the table, keeping the first row. The six-argument
 * constructor sets only the keyword fields. None of the shown code reads or writes the keyword
 * fields to the database, and saveToLocal always returns 0.
 */
package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.vertex.node.BaseNode;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Keywords extends BaseNode {
	public static final String Table_Name = "ai_node_keywords";
	/**
	 * Not reassigned anywhere in this class, so it stays 28 unless other code sets it.
	 */
	public static int sub_node_table_index = 28;
	/**
	 * These six fields live only in memory; neither the loading constructor nor saveToLocal
	 * touches them.
	 */
	private int dimension;
	private String key_name;
	private String key_desc;
	private int parent_id;
	private String feature_string;
	private long hash_digest;
	
	/**
	 * Fills only the keyword fields; it calls no BaseNode setter, so node_id, name and desc are
	 * not set here, and key_name and key_desc are separate from them.
	 */
	public Keywords(int dimension, String key_name, String key_desc, int parent_id, String feature_string, long hash_digest) {  
		this.dimension = dimension;
		this.key_name = key_name;
		this.key_desc = key_desc;
		this.parent_id = parent_id;
		this.feature_string = feature_string;
		this.hash_digest = hash_digest;
	}
	
	public Keywords(int node_id){
		super.setNode_id(node_id);
		IConn conn = new Conn();
		StringBuilder sql = new StringBuilder("select `name`, `desc` from ");
		sql.append(Table_Name).append(" where node_id=").append(node_id);
		ResultSet rs = null;
		try{
			rs = conn.executeQuery(sql.toString());
			// First matching row only; with no row, name and desc stay unset and no error is
			// raised.
			if(rs.next()){
				super.setName(rs.getString("name"));
				super.setDesc(rs.getString("desc"));
			}
		}catch(SQLException e){
			// A query failure is printed, leaving the node with only its id.
			e.printStackTrace();
		}finally{
            BaseIndex.closeConnection(rs, conn);
		}
	}
	
	   /**
	    * These accessors only read and write the in-memory keyword fields and never touch the
	    * database.
	    */
	   public int getDimension(){
	    	return this.dimension;
	    }
	    public void setDimension(int dimension){
	        this.dimension = dimension;
	    }
	    public String getKeyName(){
	    	return this.key_name;
	    }
	    public void setKeyName(String key_name){
	        this.key_name = key_name;
	    }
	    public String getKeyDesc(){
	    	return this.key_desc;
	    }
	    public void setKeyDesc(String key_desc){
	        this.key_desc = key_desc;
	    }
	    public int getParent_id(){
	    	return this.parent_id;
	    }
	    public void setParent_id(int parent_id) {
	    	this.parent_id = parent_id;
	    }
	    public String getFeature_string() {
	    	return this.feature_string;
	    }
	    public void setFeature_string(String feature_string) {
	    	this.feature_string = feature_string;
	    }
	    public long getHash_digest() {
	    	return this.hash_digest;
	    }
	    public void setHash_digest(long hash_digest) {
	    	this.hash_digest = hash_digest;
	    }

	@Override
	public int saveToLocal(IConn conn) {
		// The name, desc and keyword fields are not saved; the constant 0 is returned.
		return 0;
	}
	public Keywords(){}
	
	public Keywords(int node_id, String name, String desc){
		super(node_id, name, desc);
	}
	
	public Keywords(String name, String desc){
		super(name, desc);
	}
	
	public Keywords(String name){
		super(name);
	}
}
