/*
 * Reads and writes rows of the category table named by Index_Table_Name, each holding a cid, name,
 * group id, dimension, description and class. Most operations come in pairs: one opens and closes
 * its own connection, the other runs on a caller's IConn, leaves it open and closes only its own
 * statements. Most methods catch SQLException, print it and return a default (0, -1, false, null
 * or an empty list). The addCategory pair and getCategorieById(cid, conn) pass the exception on.
 */
package ai.index.subindex.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.BaseSubindex;
import ai.index.subindex.CategoryInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SubCategory extends BaseSubindex{

	@Override
	public int getMaxIndex() {
		return 0;
	}
	
	public int getGIDByName(String name){
		// Uses the connection from getCurrentConn rather than a new Conn, and closes it after the
		// lookup when one was returned.
		IConn conn = getCurrentConn();
        int gid = getGIDByName(name,conn);
        if(conn!=null)conn.close();
		return gid;
	}
	
	public int getGIDByName(String name, IConn conn){
		 // 0 means no row matched; when several rows share the name, the last row read wins.
		 // getGroupID runs the same query but reports -1 when nothing matches.
		 int gid = 0;
		 PreparedStatement ps = null;  
		 ResultSet rs = null; 
		 String sql = "select cat_group_id from "+Index_Table_Name+" where name=?";
		 try {
			 ps = conn.prepareStatement(sql);
			 ps.setString(1, name);
			 rs = ps.executeQuery();
			 while(rs.next()){
				 gid = rs.getInt(1);
			 }
		 }catch (SQLException e) {
			e.printStackTrace();	
		 }finally	{
			 closeConnection(rs, ps);
		  }
		 return gid;
	}
	
	public int addCategory(String name, String groupID, String Desc, String categoryClass) throws SQLException{
		IConn conn = new Conn();
		//assume this name has not been used in this class so far
		try {
			return addCategory(name, groupID, Desc, categoryClass, conn);
		} finally {
			// The connection is closed even when the insert throws.
			closeConnection(conn);
		}
	}

	public int addCategory(String name, String groupID, String Desc, String categoryClass,
			IConn conn) throws SQLException{
		// Stays -1 if executeUpdate reports no inserted row.
		int cid = -1;
		PreparedStatement ps = null;
		String sql = "insert into "+Index_Table_Name+"(name, cat_group_id, dimension, `desc`, class) "
				+ "values(?, ?, ?, ?, ?)";			
		// Asks the driver to hand back the generated cid of the new row.
		String[] generatedColumns =  { "cid" };
		ps = conn.prepareStatement(sql,generatedColumns);
		try {
			ps.setString(1,name);
			ps.setString(2, groupID);
			// New categories start with dimension 0; updateDimension changes it later for a whole
			// group.
			ps.setInt(3, 0);
			ps.setString(4, Desc);
			if(categoryClass != null && !categoryClass.trim().equals(""))
				ps.setString(5, categoryClass);
			else
				ps.setString(5, "ToDo");
			boolean flag = ps.executeUpdate() > 0;
			if(flag){
				try (ResultSet generatedKeys = ps.getGeneratedKeys()) {
		            if (generatedKeys.next()) {
		            	cid = generatedKeys.getInt(1);	
		            }
		            else {
		                // An insert that returns no key is treated as a failure.
		                throw new SQLException("Insert category failed, no cid obtained.");
		            }
		        }
			}
		} finally {
			closeConnection(ps);
		}
		return cid;
	}

	public boolean deleteCategory(String name){
		IConn conn = new Conn();
		boolean flag = deleteCategory(name,conn);
		closeConnection(conn);
		return flag;
	}
	
	public boolean deleteCategory(String name, IConn conn){
		boolean flag = false;
		PreparedStatement ps = null;  
		// Removes every row with this name and returns true if at least one row went.
		String sql = "delete from "+Index_Table_Name+" where name=?";
		try {
				ps = conn.prepareStatement(sql);
				ps.setString(1, name);
				flag = ps.executeUpdate() > 0;	
		}catch (SQLException e) {
			e.printStackTrace();	
		}finally {
			 closeConnection(ps);
		  }	
		return flag;	
	}
	
	public boolean deleteCategory(int cid, IConn conn){
		boolean flag = false;
		PreparedStatement ps = null;  
		String sql = "delete from "+Index_Table_Name+" where cid=?";
		try {
				ps = conn.prepareStatement(sql);
				ps.setInt(1, cid);
				flag = ps.executeUpdate() > 0;	
		}catch (SQLException e) {
			e.printStackTrace();	
		}finally {
			 closeConnection(ps);
		  }	
		return flag;	
	}
	
	 public boolean isCategoryExit(String name){
		 IConn conn = new Conn();
		 boolean flag = isCategoryExit(name,conn);
		 closeConnection(conn);
		 return flag;
	 }
	 
	 public boolean isCategoryExit(String name, IConn conn){
		 boolean exists = false;
		 // EXISTS yields 1 or 0, so exists is true exactly when a row with this name is present.
		 String sql = "select exists(select cid from "+Index_Table_Name+" where name=?)";
		 PreparedStatement ps = null;  
		 ResultSet rs = null; 
		 try {
					ps = conn.prepareStatement(sql);
					ps.setString(1, name);
					rs = ps.executeQuery();
					while(rs.next()){
						exists = rs.getInt(1)>0;
					}
		}catch (Exception e) {
				e.printStackTrace();	
		}finally{
				closeConnection(ps);
		  }	
		  return exists;
	}

	/**
	 * Get all categories
	 */
	public Collection<CategoryInfo> getCategories() {
		// -1 selects all rows with no ordering.
		return getCategories(-1);
	}

	/**
	 * Get categories.
	 * @param limit if greater than 0 obtain the first limit rows (by cid, ascending), otherwise all rows
	 */
	public Collection<CategoryInfo> getCategories(int limit){
		String sql = String.format("SELECT * FROM %s",Index_Table_Name);
		// For limit 5 the query becomes "... ORDER BY cid ASC LIMIT 5". Zero or a negative limit
		// keeps the plain SELECT with no ordering.
		if(limit > 0) {
			sql = String.format("SELECT * FROM %s ORDER BY cid ASC LIMIT "+ limit, Index_Table_Name);
		}
		List<CategoryInfo> result = new ArrayList<CategoryInfo>();
		try(IConn conn = new Conn()){
			ResultSet rs = conn.executeQuery(sql);
			while(rs.next()){
				int cid = rs.getInt("cid");
				String name = rs.getString("name");
				int gid = rs.getInt("cat_group_id");
				int dimension = rs.getInt("dimension");
				String desc = rs.getString("desc");
				String classname = rs.getString("class");
				result.add(new CategoryInfo(cid, gid, dimension, name, desc, classname));
			}
		}catch (SQLException e) {
			// On failure, the rows read before the error are still returned.
			e.printStackTrace();
		}
		return result;
	}

	public CategoryInfo getCategorieById(int cid) {
		CategoryInfo result = null;
		try (IConn conn = new Conn()) {
			result = getCategorieById(cid, conn);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	public CategoryInfo getCategorieById(int cid, IConn conn) throws SQLException {
		String sql = String.format("SELECT * FROM %s where cid = ?", Index_Table_Name);
		CategoryInfo result = null;
		PreparedStatement ps = null;
		ps = conn.prepareStatement(sql);
		ps.setInt(1, cid);
		ResultSet rs = ps.executeQuery();
		// Result stays null when no row has this cid.
		while (rs.next()) {
			String name = rs.getString("name");
			int gid = rs.getInt("cat_group_id");
			int dimension = rs.getInt("dimension");
			String desc = rs.getString("desc");
			String classname = rs.getString("class");
			result = new CategoryInfo(cid, gid, dimension, name, desc, classname);
		}
		closeConnection(ps);

		return result;

	}

	public int getCategorieId(String name) {
		// -1 when no row has the name; with duplicate names, the last row read gives the cid.
		int result = -1;
		String sql = String.format("SELECT * FROM %s where name = ?",Index_Table_Name);
		PreparedStatement ps = null;	
		try(IConn conn = new Conn()){
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			while(rs.next()){
				result = rs.getInt("cid");
			}
		}catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	} 
	
	public int nextGroupID(IConn conn){
		int nextIndex = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// One more than the largest group id, e.g. 1 on an empty table or 8 when the largest is 7;
		// -1 if the query fails.
		String sql = "select ifnull(max(cat_group_id), 0) + 1 from "+Index_Table_Name;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while(rs.next()){
				nextIndex = rs.getInt(1);
			}
		}catch (SQLException e) {
				e.printStackTrace();	
		} finally{
				BaseIndex.closeConnection(rs,ps);
		} 
		return nextIndex;
	}
	
	public int getGroupID(String name, IConn conn){
		int groupID = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select cat_group_id from "+Index_Table_Name+" where name=?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			rs = ps.executeQuery();
			while(rs.next()){
				groupID = rs.getInt(1);
			}
		}catch (SQLException e) {
				e.printStackTrace();	
		} finally{
				BaseIndex.closeConnection(rs,ps);
		} 
		return groupID;
	}

	/**
	 * Table used by every query in this class.
	 */
	public static final String Index_Table_Name = "ai_subindex_category";
	
	public boolean updateDimension(int gid, int dimension, IConn conn){
		boolean flag = false;
		PreparedStatement ps = null;
		// Sets the dimension on every category in group gid; true if at least one row changed.
		String sql = "update "+Index_Table_Name+" set dimension=? where cat_group_id=?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, dimension);
			ps.setInt(2, gid);
			flag = ps.executeUpdate() > 0;
		}catch(SQLException e ){
			e.printStackTrace();
		}finally{
			BaseIndex.closeConnection(ps);
		}
		return flag;
		
	}
}
