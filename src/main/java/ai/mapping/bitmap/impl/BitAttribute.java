/*
 * Reads attribute groups from ai_bitmap_attribute, where each gid owns several attr_id rows
 * ordered by seq_index. getMetaIds is the core query, and getDefine, getAttrNames and
 * getAllAttributeGroups turn its ids into Attributes objects or names. The overloads without a
 * connection open their own Conn and pass it to BaseIndex.closeConnection afterwards. Errors are
 * printed and yield empty or partial results, except in getNextAvailableGid, which rethrows them.
 */
package ai.mapping.bitmap.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.mapping.IMapping;
import ai.mapping.bitmap.BaseBitmap;
import ai.mapping.meta.impl.Attributes;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BitAttribute extends BaseBitmap implements IMapping{
	protected static final String Table_Name = "ai_bitmap_attribute";
	protected static int Table_Index = 5;
	
	/**
	 * Queries max(gid) on every call and returns it plus one, using and closing its own
	 * connection. An empty table gives SQL NULL, read as 0, so the result is 1; -1 is returned
	 * only if no row comes back.
	 */
	public static int getNextAvailableGid() throws SQLException {
		int result = -1;
		IConn conn = new Conn(); //根据数据库来创建新的gid
		ResultSet rs = null;	
		String sql = "select max(gid) from "+Table_Name;
		try{
			rs = conn.executeQuery(sql);
			while(rs.next()){
				result = rs.getInt(1)+1;
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		}finally{
			if(rs!=null){
				rs.close();
			}
			if(conn!=null){
				conn.close();
			}
		}		
		return result;
	}
	
	public static int[] getMetaIds(int gid){
		IConn conn = new Conn();
		int[] result = getMetaIds(gid, conn);
		BaseIndex.closeConnection(conn);
		return result;
	}
	
	
	/**
	 * Ids come back in seq_index order, so positions in the array follow the group's sequence. On
	 * a query error, the ids read so far are returned. Only the result set is released here; the
	 * caller's connection stays open.
	 */
	public static int[] getMetaIds(int gid,IConn conn){
		List<Integer> result = new ArrayList<Integer>();
		ResultSet rs = null;
		String sql = new StringBuilder("select attr_id, seq_index from ").append(Table_Name).append(" where gid=").append(gid).append(" order by seq_index").toString();
		try{
			rs = conn.executeQuery(sql);
			while(rs.next()){
				result.add(rs.getInt("attr_id"));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			BaseIndex.closeConnection(rs);
		}
		int[] resultArr = new int[result.size()];
		for (int i = 0; i < result.size(); i++) {
			resultArr[i] = result.get(i);
		}
		return resultArr;
	}
	
	public static List<Attributes> getDefine(int gid){
		List<Attributes> result = new ArrayList<Attributes>();
		int[] metaIds = getMetaIds(gid);
		for (int i = 0; i < metaIds.length; i++) {
			result.add(new Attributes(metaIds[i]));
		}
		return result;
	}

	public static List<String> getAttrNames(int gid){
		IConn conn = new Conn();
		List<String> result = getAttrNames(gid, conn);
		BaseIndex.closeConnection(conn);
		return result;
	}
	
	public static List<String> getAttrNames(int gid, IConn conn){
		List<String> result = new ArrayList<String>();
		int[] metaIds = getMetaIds(gid, conn);
		for (int i = 0; i < metaIds.length; i++) {
			// Reuses the caller's connection for each Attributes lookup, so one connection serves
			// the whole group.
			result.add(new Attributes(metaIds[i], conn).getName());
		}
		return result;
	}
	/**
	 * 类方法，读取所有的属性GID
	 * @return 返回gid集
	 */
	public static List<Integer> getAllGids(){
		List<Integer> gids = new ArrayList<Integer>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select distinct gid from " + Table_Name;
		try{
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while(rs.next()){
				gids.add(rs.getInt(1));
			}
		}catch(SQLException e){
			e.printStackTrace();
		}finally{
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return gids;
	}

	/**
	 * 获取所有属性组合的属性列表
	 * @return 返回的Map以属性组的gid为key，该组的所有属性名称（从Attributes中通过属性ID读取）为value
	 */
	public static Map<Integer, List<String>> getAllAttributeGroups() {
		Map<Integer,List<String>> attributeMap = new HashMap<Integer,List<String>>();
		List<Integer> gids = getAllGids();
		// Each gid runs getAttrNames with its own new connection, and the HashMap keeps no gid
		// order.
		for(Integer gid : gids){
			List<String> attributeNames = getAttrNames(gid);
			attributeMap.put(gid, attributeNames);
		}
		return attributeMap;
	}
}
