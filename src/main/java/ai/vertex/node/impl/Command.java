/*
 * Maps rows of the ai_node_command table to command nodes and runs single-statement queries on
 * that table by name. Constructors either load name and desc for a node_id or take them as given,
 * and most of them also refresh the class-wide sub_node_table_index through SubNode.getSubIndex
 * with the table name. saveToLocal inserts a row and returns its generated key. The other helpers
 * check existence, look up an id or description, list names, update a description or delete by
 * name. Methods taking an IConn leave that connection open for the caller; the rest open their own
 * Conn and close it.
 */
package ai.vertex.node.impl;

import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.vertex.node.BaseNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Command extends BaseNode {
	
	public static final String Table_Name = "ai_node_command";//The local table name correspond to this class
	/**
	 * Static, so all Command instances share one value; it reads 17 until a constructor that calls
	 * SubNode.getSubIndex replaces it.
	 */
	public static int sub_node_table_index = 17; //refer to ai.index.subindex.impl table to get id
	/**
	 * Kept apart from the value behind getDesc/setDesc; saveToLocal overwrites it with the text it
	 * actually inserts.
	 */
	public String desc = null;
	
	/**
	 * Loads the row for node_id; with no row, name and desc stay unset, and with several rows the
	 * last one wins. Query errors are printed and swallowed.
	 */
	public Command(int node_id) {
		setNode_id(node_id);
		IConn conn = new Conn();
		String sql = "select `name`, `desc` from " + Table_Name + " where node_id="+node_id;
		ResultSet rs = null;
		try{
			rs = conn.executeQuery(sql);
			while(rs.next()) {
				setName(rs.getString("name"));
				setDesc(rs.getString("desc"));
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			BaseIndex.closeConnection(rs, conn);
		}
		// Runs after the load whatever its outcome, so the shared index is refreshed even when no
		// row was found.
		sub_node_table_index = getSubIndex();
	}

	public Command(String name){
		super(name);
		sub_node_table_index = getSubIndex();
	}
	
	public Command(String name, String desc) {
		super(name, desc);
		this.desc = desc;
		sub_node_table_index = ai.index.subindex.impl.SubNode.getSubIndex(Table_Name);
	}
	
	/**
	 * Same as the two-argument form, but the index lookup runs on the caller's connection.
	 */
	public Command(String name, String desc, IConn conn){
		super(name, desc);
		this.desc = desc;
		sub_node_table_index = ai.index.subindex.impl.SubNode.getSubIndex(Table_Name,conn);
	}
	
	public Command(int node_id, String name, String desc){
		super(node_id, name, desc);
		this.desc = desc;
		sub_node_table_index = ai.index.subindex.impl.SubNode.getSubIndex(Table_Name);
	}
	
	public Command(int node_id, String name, String desc, IConn conn) {
		super(node_id, name, desc);
		this.desc = desc;
		sub_node_table_index = ai.index.subindex.impl.SubNode.getSubIndex(Table_Name, conn);
	}
	
	/**
	 * Always asks SubNode by table name rather than returning the static field, so each call may
	 * query.
	 */
	@Override
	public int getSubIndex() {
		return ai.index.subindex.impl.SubNode.getSubIndex(Table_Name);
	}

	public int getSubIndex(IConn conn) {
		return ai.index.subindex.impl.SubNode.getSubIndex(Table_Name, conn);
	}
	
	/**
	 * 命令保存到本地数据库
	 * 成功返回命令的node_id
	 * 失败返回-1
	 */
	@Override
	public int saveToLocal(IConn conn) {
		// Stays -1 when no row is inserted or any exception is thrown.
		int result = -1;
		ResultSet rs = null;
		PreparedStatement ps = null;
		// An empty or null desc falls back to the name, e.g. name "restart" with desc "" stores
		// "restart" as its desc.
		if(this.getDesc() == null || this.getDesc().length() == 0)
			this.setDesc(this.getName());
		desc = this.getDesc();
		// Each "'s" becomes "-s", e.g. "user's file" is stored as "user-s file"; getDesc still
		// returns the unchanged text.
		if(desc.contains("'s")){
			desc = desc.replace("'s", "-s");
		}
		String sql = "insert into " + Table_Name + "(name, `desc`, keyword_group_id) values(?,?,?)";
		try {
			// RETURN_GENERATED_KEYS is what makes getGeneratedKeys below return the new node_id.
			ps = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
			ps.setString(1, this.getName());
			ps.setString(2, desc);
			ps.setObject(3, this.getKeyword_group_id());
			int infactRows = ps.executeUpdate();
			if(infactRows >= 1) {
				// 本次插入的node_id（表中最大的可能是别人刚插入的）
				rs = ps.getGeneratedKeys();
				// A single-row insert yields one key; if several came back, the last would be
				// kept.
				while(rs.next()){
					result = rs.getInt(1);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Only the statement and result set are closed; the caller's connection stays open.
			if(rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(ps != null){
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	public boolean checkSaveToLocal(String cmd_name) {
		// Uses the inherited conn field, replacing whatever it held and setting it to null
		// afterwards.
		conn = new Conn();
		String sql = "select * from " + Table_Name + " where name = ?";
		boolean check = false;
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, cmd_name);
			ResultSet rs = ps.executeQuery();
			// True as soon as any row carries that name; duplicates do not change the result, and
			// errors give false.
			while(rs.next()){
				check = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally{
			if(conn != null){
				conn.close();
				conn = null;
			}
		}
		return check;
	}
	
	/**
	 * Same check as checkSaveToLocal, but on the caller's connection, which is left open.
	 */
	public boolean checkSaveToLocal2(String cmd_name, IConn conn) {
		ResultSet rs = null;
		PreparedStatement ps = null;
		String sql = "select * from " + Table_Name + " where name = ?";
		boolean check = false;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, cmd_name);
			rs = ps.executeQuery();
			while(rs.next()){
				check = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally{
			if(rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(ps != null){
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return check;
	}
	
	/**
	 * Returns every name in the table; the list is empty when there are no rows or the query
	 * fails.
	 */
	public static List<String> getAllCommand() {
		List<String> list = new ArrayList<String>();
		IConn conn = new Conn();
		String sql = "select name from " + Table_Name;
		try {
			ResultSet rs = conn.executeQuery(sql);
			while(rs.next()){
				list.add(rs.getString(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally{
			if(conn != null){
				conn.close();
				conn = null;
			}
		}
		return list;
	}
	
	/**
	 * 根据name得到命令id
	 * @return 没有该命令就返回"-1"
	 */
	public static String getCommandIdByName(String name){
		String cmdId = "-1";
		IConn conn = new Conn();
		String sql = "select `node_id` from " + Table_Name + " where name= ?";
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			// Only the first matching row is used, and its int id is turned into a string, e.g. 42
			// becomes "42"; errors also leave "-1".
			if(rs.next()){
				cmdId = rs.getInt("node_id")+"";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(conn != null){
				conn.close();
				conn = null;
			}
		}
		return cmdId;
	}
	
	/**
	 * 根据命令名 判断命令 集合 是否存在
	 * @param cmdName  命令名称
	 * @return true 命令存在 false 命令不存在
	 */
	public boolean checkArgExist(String cmdName){
		boolean flag = false; 
		// Unlike checkSaveToLocal, this opens a connection on AiGlobalDB.defaultDB.
		IConn conn = new Conn(AiGlobalDB.defaultDB);
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select node_id from " + Table_Name + " where name = ?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, cmdName);
			rs = ps.executeQuery();
			while(rs.next()){
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(ps != null){
					ps.close();
				}
				if(rs != null){
					rs.close();
				}
				if(conn != null){
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flag;
	}
	 
	/**
	 * 根据命令名 修改描述属性合集
	 */
	public boolean updateArg(String cmdName, String desc){
		boolean flag = false; 
		IConn conn = new Conn(AiGlobalDB.defaultDB);
		PreparedStatement ps = null;
		// Every row with that name is updated. desc is written as given, without the "'s"
		// replacement that saveToLocal applies.
		String sql = "update " + Table_Name + " set `desc`=? where name = ?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, desc); 
			ps.setString(2, cmdName);
			flag = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally { 
			try {
				if(ps != null){
					ps.close();
				}
				if(conn != null){
					conn.close();
				}
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}
		return flag;
	}
	
	/**
	 * 删除该条命令
	 */
	public boolean delCmd(String cmdName){
		boolean flag = false;
		IConn conn = new Conn(AiGlobalDB.defaultDB);
		PreparedStatement ps = null;
		// Removes all rows with that name; returns true if at least one row went.
		String sql = "delete from " + Table_Name + " where name = ?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, cmdName); 
			flag = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally { 
			try {
				if(ps != null){
					ps.close();
				}
				if(conn != null){
					conn.close();
				}
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}
		return flag;
	}
	
	/**
	 * 根据命令名称获得命令的描述
	 */
	public String getCmdDesByName(String cmdName){
		// Returns "" when no row matches or the query fails; with several matches the last desc
		// wins, and a null column gives null.
		String cmdDes = "";
		IConn conn = new Conn(AiGlobalDB.defaultDB);
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select `desc` from " + Table_Name + " where name=?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, cmdName);
			rs = ps.executeQuery();
			while(rs.next()){ 
				cmdDes = rs.getString("desc");
			}}catch (Exception e) {
				e.printStackTrace();
			} finally { 
				try {
					if(ps != null){
						ps.close();
					}
					if(rs != null){
						rs.close();
					}
					if(conn != null){
						conn.close();
					}
				} catch (Exception e) { 
					e.printStackTrace();
				}
			}
		return cmdDes;
	}
	/**
	 * Leaves the shared sub_node_table_index untouched.
	 */
	public Command() {}
	
	/**
	 * Name stays unset, so saveToLocal would only fall back to it when desc is empty.
	 */
	public Command(String desc, int keyword_group_id) {
		super();
		this.setDesc(desc);
		this.setKeyword_group_id(keyword_group_id);
	}
	
}
