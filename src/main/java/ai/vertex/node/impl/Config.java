/*
 * Config node that holds prod and file_type_id next to the base name and desc. The node_id
 * constructor reads name and desc from ai_node_config; the other constructors only set fields.
 * saveToLocal writes nothing and returns 0.
 */
package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.vertex.node.BaseNode;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Config extends BaseNode{

	public static final String Table_Name = "ai_node_config";//The local table name correspond to this class
	/**
	 * No code in this class reassigns it, so it keeps 25.
	 */
	public static int sub_node_table_index = 25; //refer to ai.index.subindex.impl table to get id
	private int prod; // 配置生产 或 消耗
	private int file_type_id; //配置文件类型id
	
	/**
	 * Sets only the two config fields; node_id, name and desc stay at the base defaults.
	 */
	public Config(int prod,int file_type_id) {
		this.prod = prod;
		this.file_type_id = file_type_id;
	}

	public Config() {}

	public Config(int node_id) {
		super.setNode_id(node_id);
		IConn conn = new Conn();
		String sql = "select `name`, `desc` from " + Table_Name + " where node_id="+node_id;
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			// Only the first matching row is read; with none, name and desc stay unset. SQL errors
			// are printed and swallowed.
			if(rs.next()){
				super.setName(rs.getString("name"));
				super.setDesc(rs.getString("desc"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			 BaseIndex.closeConnection(rs, conn);
		}
	}
	
	public Config(int node_id, String name, String desc) {
		super(node_id, name, desc);
	}

	public Config(String name, String desc) {
		super(name, desc);
	}

	public Config(String name) {
		super(name);
	}

	public int getProd() {
		return prod;
	}

	public void setProd(int prod) {
		this.prod = prod;
	}

	public int getFile_type_id() {
		return file_type_id;
	}

	public void setFile_type_id(int file_type_id) {
		this.file_type_id = file_type_id;
	}

	/**
	 * Always returns 0 without touching the database.
	 */
	@Override
	public int saveToLocal(IConn conn) {
		return 0;
	}

}
