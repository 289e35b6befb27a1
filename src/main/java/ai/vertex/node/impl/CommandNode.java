/*
 * Registers Command, Argument and Operation vertices in ai_unindex_node. Each addNewNode overload
 * builds one row from a new uid from getNextAvailableUid, the object's sub table index and sub id,
 * and its name as the comments column, then inserts it. Three overloads run on a caller's
 * connection and close only their statement. The Operation-only overload fetches its connection
 * with getCurrentConn and closes it. saveToLocal returns -1, so this class writes no row of its
 * own.
 */
package ai.vertex.node.impl;

import ai.dao.IConn;
import ai.vertex.hybrid.impl.Operation;
import ai.vertex.node.BaseNode;

import java.sql.PreparedStatement;

public class CommandNode extends BaseNode {

	/**
	 * Holds the same text as Command.Table_Name; the inserts below target ai_unindex_node instead.
	 */
	public static final String Cmd_Table_Name = "ai_node_command";//The local table name correspond to this class
	
	@Override
	protected int saveToLocal(IConn conn) {
		return -1;
	}
	/**
	 * 命令
	 */
	@Override
	public boolean addNewNode(Command command, IConn conn) {
		boolean add = false;
		// The uid is taken before the insert, so a failed insert still used up one call to
		// getNextAvailableUid.
		int nextId = getNextAvailableUid(); 
		// getSubIndex asks SubNode by table name on each call rather than reading the static
		// field.
		int sub_node_table_index = command.getSubIndex();
		int sub_id_in_table = command.getSubId();
		String comments = command.getName();
		String sql = "insert into ai_unindex_node(nid, sub_node_table_index, sub_id_in_table, comments) values(?,?,?,?)";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nextId);
			ps.setInt(2, sub_node_table_index);
			ps.setInt(3, sub_id_in_table);
			ps.setString(4, comments);
			// True when at least one row was inserted; exceptions are printed and give false.
			add = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(ps != null){
				try {
					ps.close();
				} catch (Exception e) {}
			}
		}
		return add;
	}

	/**
	 * Same row layout as the Command overload, filled from the Argument.
	 */
	public boolean addNewNode(Argument argument, IConn conn) {
		boolean add = false;
		int nextId = getNextAvailableUid(); 
		int sub_node_table_index = argument.getSubIndex();
		int sub_id_in_table = argument.getSubId();
		String comments = argument.getName();
		String sql = "insert into ai_unindex_node(nid, sub_node_table_index, sub_id_in_table, comments) values(?,?,?,?)";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nextId);
			ps.setInt(2, sub_node_table_index);
			ps.setInt(3, sub_id_in_table);
			ps.setString(4, comments);
			add = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(ps != null){
				try {
					ps.close();
				} catch (Exception e) {}
			}
		}
		return add;
	}
	
	
	/**
	 * Same row layout, filled from the Operation; the caller's connection is left open.
	 */
	public boolean addNewNode(Operation operation,IConn conn){
		int nextId = getNextAvailableUid(); 
		int sub_node_table_index = operation.getSubIndex();
		int sub_id_in_table = operation.getSubId();
		String comments = operation.getName();
		boolean add = false;
		String sql = "insert into ai_unindex_node(nid, sub_node_table_index, sub_id_in_table, comments) values(?,?,?,?)";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nextId);
			ps.setInt(2, sub_node_table_index);
			ps.setInt(3, sub_id_in_table);
			ps.setString(4, comments);
			add = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(ps != null){
				try {
					ps.close();
				} catch (Exception e) {}
			}
		}
		return add;
	}
	
	public boolean addNewNode(Operation operation){
		int nextId = getNextAvailableUid(); 
		int sub_node_table_index = operation.getSubIndex();
		int sub_id_in_table = operation.getSubId();
		String comments = operation.getName();
		boolean add = false;
		// This connection belongs to the method and is closed in the finally block, even when the
		// insert fails.
		IConn conn = getCurrentConn();
		String sql = "insert into ai_unindex_node(nid, sub_node_table_index, sub_id_in_table, comments) values(?,?,?,?)";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nextId);
			ps.setInt(2, sub_node_table_index);
			ps.setInt(3, sub_id_in_table);
			ps.setString(4, comments);
			add = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(ps != null){
				try {
					ps.close();
				} catch (Exception e) {}
			}
			if(conn != null){
				conn.close();
			}
		}
		return add;
	}
	
}
