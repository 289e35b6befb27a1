/*
 * Maps sub ids into category groups stored in ai_bitmap_category: one row per sub_id and gid, with
 * a seq_index giving the order within the group. The methods read, add, move and delete these
 * rows, and add asks nextSeqIndex for the next position on the same connection before inserting.
 * Methods that take an IConn do not close it. The overloads without one take getCurrentConn or a
 * new Conn and close it themselves. SQL errors are printed and turned into false, 0, -1 or null
 * rather than thrown.
 */
package ai.mapping.bitmap.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.mapping.IMapping;
import ai.mapping.bitmap.BaseBitmap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BitCategory extends BaseBitmap implements IMapping{
	public static final String Table_Name = "ai_bitmap_category";
/**
 * 根据GID,得到对应的subID
 */
	public List<Integer> getSubIDByGID(int gid){
		// getCurrentConn creates a fresh Conn, which this overload closes after the lookup.
		IConn conn = getCurrentConn();
		List<Integer> subIDList = getSubIDByGID(gid, conn);
		if(conn != null){
			conn.close();
		}
		return subIDList;
	}
/**
 * 根据GID,得到对应的subID	
 */
	public List<Integer> getSubIDByGID(int gid, IConn conn){
		List<Integer> subIDList = new ArrayList<Integer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select sub_id from " + Table_Name + " where gid=?";
		try{
			ps = conn.prepareStatement(sql);
			ps.setInt(1, gid);
			rs = ps.executeQuery();
			while(rs.next()){
				subIDList.add(rs.getInt(1));
			}
		}catch(SQLException e){
			// A failed query returns null instead of an empty list, so callers must tell the two
			// apart.
			subIDList = null;
			e.printStackTrace();
		}finally{
			BaseIndex.closeConnection(rs, ps);
		}
		return subIDList;
	}
/**
 * 根据GID，删除ai_bitmap_category中对应的记录
 */
	public boolean deleteAllByGID(String groupID){
		IConn conn = getCurrentConn();
		boolean flag = deleteAllByGID(groupID, conn);
		BaseIndex.closeConnection(conn);
		return flag;
	}
/**
 * 根据GID，删除ai_bitmap_category中对应的记录
 */
	public boolean deleteAllByGID(String groupID, IConn conn){
		boolean flag = false;
		PreparedStatement ps = null;
		String sql = "delete from " + Table_Name + " where gid=?";
		try{
			ps = conn.prepareStatement(sql);
			// The gid is bound as a string here, unlike the int binding used by most other
			// queries.
			ps.setString(1, groupID);
			// True when at least one row was deleted; a gid with no rows gives false, just as a
			// failure does.
			flag = ps.executeUpdate() > 0 ? true : false;
		}catch(SQLException e){
			flag = false;
			e.printStackTrace();
		}finally{
			BaseIndex.closeConnection(ps);
		}
		return flag;
	}
	
	/**
	 * 在同一gid下取下一个顺序号
	 * @param gid
	 * @return
	 */
	public int nextSeqIndex(int gid, IConn conn){
        int nextIndex = 0;
		PreparedStatement ps = null;
        ResultSet rs = null;
        // max over no rows is NULL, so wasNull catches an empty group and starts it at 1. With
        // seq_index values 1, 2 and 3, the query yields 4. A query error leaves 0.
        String sql = "select max(seq_index) + 1 from " +Table_Name+ " where gid=?";
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, gid);
            rs = ps.executeQuery();
            while(rs.next()){
                nextIndex = rs.getInt(1);
                if(rs.wasNull()){
                    nextIndex = 1;
                }
            }
        } catch(SQLException e){
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps);
        }
        return nextIndex;
	}
	
	//according to gid , get dimension
	public int getDimension(int gid,IConn conn){
		int count = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// The dimension is the number of rows in the group, and -1 signals a failed query.
		String sql = "select count(*) from " + Table_Name + " where gid=?";
		try{
			ps = conn.prepareStatement(sql);
			ps.setInt(1, gid);
			rs =  ps.executeQuery();
			while(rs.next()){
				count = rs.getInt(1);
			}
			
		}catch(SQLException e){
			e.printStackTrace();
		}finally{
			BaseIndex.closeConnection(rs, ps);
	 	}
		return count;
	}
	
	public boolean updateDimension(int gid,int dimension,IConn conn){
		boolean flag = false;
		PreparedStatement ps = null;
		// Writes the same dimension onto every row of the gid.
		String sql = "update " + Table_Name + " set dimension=? where gid=?";
		try{
			ps = conn.prepareStatement(sql);
			ps.setInt(1, dimension);
			ps.setInt(2, gid);
	        flag = ps.executeUpdate() > 0 ? true : false;
		}catch(SQLException e){
	    	e.printStackTrace();
	    }finally{
			BaseIndex.closeConnection(ps);
	 	}
		return flag;
	}
/**
 * 根据subID,groupID增加一条记录
 */
	public boolean add(String subID, int gid, IConn conn){
		boolean flag = false;
		PreparedStatement ps = null;
		String sql = "insert into " + Table_Name + "(sub_id, gid, seq_index) values(?, ?, ?)";
		try{
            // The position is read before the insert on the same connection, so a new row lands
            // after the current last one. A failed lookup yields 0.
            int nextSeqIndex = nextSeqIndex(gid, conn);
			ps = conn.prepareStatement(sql);
			ps.setString(1, subID);
			ps.setInt(2, gid);
            ps.setInt(3, nextSeqIndex);
			flag = ps.executeUpdate() > 0 ? true : false;
		}catch(SQLException e){
			e.printStackTrace();
		}finally{
			BaseIndex.closeConnection(ps);
		}
		return flag;
	}
	
/**
 * 根据subID,groupID从ai_bitmap_category中删除对应的记录
 */
	public boolean delete(String subID, int gid, IConn conn){
		boolean flag = false;
		PreparedStatement ps = null;
		String sql = "delete from " + Table_Name + " where gid=? and sub_id=?";
		try{
			ps = conn.prepareStatement(sql);
			ps.setInt(1, gid);
			ps.setString(2, subID);
	        flag = ps.executeUpdate() > 0 ? true : false;
		}catch(SQLException e){
	    	e.printStackTrace();
	    }finally{
			BaseIndex.closeConnection(ps);
	 	}
		return flag;
	}
/**
 * 更新某个GID下的某个默认分组
 * @param subID
 * @param oldGID
 * @param newGID
 * @return
 */
	public boolean updateGID(String subID, String oldGID, String newGID){
	    boolean flag = false;
	    PreparedStatement ps = null;
	    String sql = "update " + Table_Name + " set gid=? where gid=? and sub_id=?";
	    // Opens and closes its own connection, and moves only the row that matches both the old
	    // gid and the sub id.
	    IConn conn = new Conn();
	    try {
	        ps = conn.prepareStatement(sql);
	        ps.setString(1, newGID);
	        ps.setString(2, oldGID);
	        ps.setString(3, subID);
	        flag = ps.executeUpdate() > 0 ? true : false;
	    }catch(SQLException e){
            e.printStackTrace();
        }finally{
            BaseIndex.closeConnection(ps, conn);
        }
	    return flag;
	}
	
/**
 * 是否存在subID和groupID的记录
 * @return
 */
	public boolean isExit(String subID, int gid, IConn conn){
		boolean exists = false;
		// exists returns a single value read as an int, which is greater than 0 when a matching
		// row is found. Any error reports false.
		String sql = "select exists(select map_id from " + Table_Name + " where gid=? and sub_id=?)";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = conn.prepareStatement(sql);
			ps.setInt(1, gid);
			ps.setString(2, subID);
			rs = ps.executeQuery();
			while(rs.next()){
				exists = rs.getInt(1) > 0 ? true : false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			BaseIndex.closeConnection(rs, ps);
		}
		return exists;
	}
	
	/**
	 * 存在相应category建库时是否存在数据库分类信息
	 * @param gid
	 * @param conn
	 * @return
	 */
	public boolean isExit(int gid, IConn conn){
		boolean exists = false;
		// Same check as above over the whole group: true if the gid has any row.
		String sql = "select exists(select map_id from " + Table_Name + " where gid=?)";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = conn.prepareStatement(sql);
			ps.setInt(1, gid);
			rs = ps.executeQuery();
			while(rs.next()){
				exists = rs.getInt(1) > 0 ? true : false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			BaseIndex.closeConnection(rs, ps);
		}
		return exists;
	}
}
