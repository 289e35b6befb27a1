/*
 * Builds a graph node whose backing table is chosen at construction rather than fixed by the
 * class. The table-and-id constructor reads `name` and `desc` for the node_id from that table. If
 * that query throws an SQLException, it retries with `name` alone. saveToLocal hands this node and
 * its table to the static saveToLocalDefault, which inserts name and desc and returns the
 * generated key. getSubIndex asks SubNode for the index of the same table name. The debug flags
 * are fixed once, at class load, from the global debug level.
 */
package ai.vertex.node.impl;

import ai.core.AiGlobalCore;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.node.BaseNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DefaultNodeImpl extends BaseNode {
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	
	static{
		// Each threshold is tested on its own, so a level of 3 sets _DEBUG_1 through _DEBUG_3 and
		// leaves _DEBUG_4 and _DEBUG_5 false.
		if(AiGlobalCore._DEBUG_LEVEL>=5){
			_DEBUG_5 = true;
		}
		if(AiGlobalCore._DEBUG_LEVEL>=4){
			_DEBUG_4 = true;
		}
		if(AiGlobalCore._DEBUG_LEVEL>=3){
			_DEBUG_3 = true;
		}
		if(AiGlobalCore._DEBUG_LEVEL>=2){
			_DEBUG_2 = true;
		}
		if(AiGlobalCore._DEBUG_LEVEL>=1){
			_DEBUG_1 = true;
		}
	}
	/**
	 * Set only by the table-and-id constructor; after the no-arg constructor it stays null, and
	 * saveToLocal and getSubIndex pass that null on.
	 */
	private String tableName;
	
	public DefaultNodeImpl(){}
	
	public DefaultNodeImpl(String table, int nodeId){
		this.tableName = table;
		this.setNode_id(nodeId);
		IConn conn = new Conn();
		StringBuilder sql = new StringBuilder("select `name`, `desc` from ");
		sql.append(tableName).append(" where node_id=").append(nodeId);
		ResultSet rs = null;
		try{
			rs = conn.executeQuery(sql.toString());
			// Only the first matching row is read; an empty result leaves name and desc unset and
			// throws nothing on this path.
			if(rs.next()){
				this.setName(rs.getString(1));
				this.setDesc(rs.getString(2));
			}
		}catch (SQLException e) {
			if(_DEBUG_1){
				System.out.println("[DEBUG-1]None desc field, ignoring...");
			}
			// Second query drops `desc`, so a table without that column can still supply the name.
			sql = new StringBuilder("select `name` from ");
			sql.append(this.tableName).append(" where node_id=").append(nodeId);
			try {
				rs = conn.executeQuery(sql.toString());
				// isBeforeFirst is false when the result has no rows, so an unknown node_id
				// reaching this fallback makes the constructor throw IllegalArgumentException.
				if(!rs.isBeforeFirst()) {//为空，则不存在
					throw new IllegalArgumentException(String.format("Node with node id %d not in table %s", nodeId, this.tableName));
				}
				while(rs.next()){
					this.setName(rs.getString(1));
					// Without a desc column, desc becomes an empty string instead of staying null.
					this.setDesc("");
				}
			} catch (SQLException e2){
				e.printStackTrace();
			}
		}finally{
            // Runs on both the first query and the fallback path, so the connection is released
            // either way.
            BaseIndex.closeConnection(rs, conn);
		}
	}

	/**
	 * Inserts the node's name and desc into the given table.
	 * Return the generated node_id
	 * If the node_id<0, meaning save fail
	 * */
	static int saveToLocalDefault(IConn conn, String tableName, BaseNode node){
        // Stays -1 when preparing, executing or reading the generated keys throws, which is the
        // failure signal callers check for.
        int result = -1;
        StringBuilder sql = new StringBuilder("INSERT INTO ");
        sql.append(tableName).append("(name, `desc`) VALUES(?, ?)");
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
        	ps = conn.prepareStatement(sql.toString(), PreparedStatement.RETURN_GENERATED_KEYS);
        	ps.setString(1, node.getName());
        	ps.setString(2, node.getDesc());
        	ps.executeUpdate();
        	
        	rs = ps.getGeneratedKeys();
        	// One inserted row gives one key, so the loop leaves result as that key; an
        	// auto-increment value of 42 returns 42.
        	while(rs.next()){
        		result = rs.getInt(1);
        	}
        	return result;
        }catch(SQLException e){
            e.printStackTrace();
        }finally{
            // Closes the statement and key result set but not conn, which the caller passed in and
            // still owns.
            BaseIndex.closeConnection(rs, ps);
        }
        return result;
	}

	@Override
	protected int saveToLocal(IConn conn) {
		return DefaultNodeImpl.saveToLocalDefault(conn, this.tableName, this);
	}

	@Override
	public int getSubIndex() {
		return SubNode.getSubIndex(tableName);
	}
	
}
