/*
 * Reads and writes target nodes in ai_node_target. Constructors, saveToLocal and modifyDesc work
 * through a default Conn, or through the connection the caller passes in. addTarget and the list
 * and query methods instead open Conn(connName) into the instance fields conn, ps and rs, and
 * release them with closeConn. Each query method reassigns those shared fields at its start. The
 * no-argument and id constructors also refresh the static Table_Index from SubNode.
 */
package ai.vertex.node.impl;

import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.IVertex;
import ai.vertex.node.BaseNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 存取层相关
 */
@SuppressWarnings("all")
public class Target extends BaseNode implements IVertex{
	 public Target()
	 {
		 // Does nothing but look up the sub-index for Table_Name and store it statically.
		 Table_Index = this.getSubIndex();
	 }
	public Target(int node_id) {
		
		this.setNode_id(node_id);
		
		IConn conn = new Conn();

		String sql = "select `name`, `desc` from " + Target.Table_Name + " where node_id=" + node_id;

		ResultSet rs = null;
			
		try {
			
			rs = conn.executeQuery(sql);

			// Later rows overwrite earlier ones; no row leaves name and desc unset.
			while (rs.next()) {
				
				super.setName(rs.getString("name"));
				super.setDesc(rs.getString("desc"));
			}
		} 
		
		catch (Exception e) {
			
			e.printStackTrace();
			
		} 
		
		finally {

			BaseIndex.closeConnection(rs, conn);
		}

		Target.Table_Index = this.getSubIndex();
	}
	
	

	public Target(int node_id, String name, String desc) {

		super(node_id, name, desc);
	}
	
	/**
	 * The second argument goes to setSubAspecTableIndex, not to the description, which stays
	 * unset.
	 */
	public Target(String name, String sub_aspect_table_index) {

		super(name);

		super.setSubAspecTableIndex(sub_aspect_table_index);
	}

	/**
	 *
	 * @Description: desc keyword_group_id
	 * @see ai.vertex.node.BaseNode#saveToLocal(ai.dao.IConn)
	 */
	@Override
	protected int saveToLocal(IConn conn) {

		// Stays -1 if the insert affects no row, throws, or returns no generated key.
		int result = -1;

		// A null or empty desc falls back to the name, so a target named "x" with no description
		// is inserted with desc "x".
		if (this.getDesc() == null || this.getDesc().length() == 0) {
			
			this.setDesc(this.getName());
		}
		
		String sql = "insert into " + Table_Name + 
				"(name, `desc`, keyword_group_id) values(?,?,?)"; 

		try {
			
			// RETURN_GENERATED_KEYS gives back this insert's own node_id, rather than the table's
			// largest id, which another insert may have raised.
			PreparedStatement statement = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
			statement.setString(1, this.getName());
			statement.setString(2, this.getDesc());
			statement.setInt(3, this.getKeyword_group_id());

			int infactRows = statement.executeUpdate();

			if (infactRows >= 1) {
				
				// 本次插入的node_id（表中最大的可能是别人刚插入的）
				ResultSet rs = statement.getGeneratedKeys();
				
				while (rs.next()) {
					result = rs.getInt(1);
				}
			}
			// The passed-in connection is left open for the caller.
			statement.close();

		} 
		
		catch (Exception e) {
			e.printStackTrace();
		} 

		return result;
	}
	


	public boolean modifyDesc(String Description) {

		boolean result = false;

		// The in-memory desc changes even if the update then fails.
		this.setDesc(Description);

		conn = new Conn();

		String sql = "update " + Table_Name + " set `desc`=? where node_id=?";

		try {

				PreparedStatement statement = conn.prepareStatement(sql);
				statement.setString(1, Description);
				statement.setInt(2, this.getNode_id());

				int infactRows = statement.executeUpdate();
				statement.close();

				// True only when a row with this node_id was updated; an unknown id yields false.
				if (infactRows >= 1) {
					
					result = true;
				}
			
		} 
		
		catch (Exception e) {
			
			e.printStackTrace();
		} 
		
		finally {
			
			if (conn != null) {
				
				conn.close();
				conn = null;
			}
		}

		return result;
	}
	
 /**
  * Returns the node_id of the last row whose name matches, or 0 when none does or an SQLException
  * occurs.
  */
 public int getSubNodeId(String name) {
		
		int id=0;
		conn = new Conn(connName);
		
		String sql = "select node_id from " + Table_Name + " where name=?";
		try {
			ps=conn.prepareStatement(sql);
			ps.setString(1, name);
			rs=ps.executeQuery();
			while(rs.next()){		
				id=rs.getInt(1);	
			}
			
		} catch (SQLException e) {		
			e.printStackTrace();
		}
		finally {
			closeConn(rs, ps, conn);
		}

		return id;
	}
	
	@Override
	public int getSubIndex()
	{
		
		return SubNode.getSubIndex(Table_Name);
	}

	/**
	 * Reassigned at the start of each query method and closed through closeConn at its end.
	 */
	IConn conn = null;
	String connName= AiGlobalDB.defaultDB;
	PreparedStatement ps=null;
	ResultSet rs=null;

	public boolean addTarget(Target target) {
		boolean flag = false;
		conn = new Conn(connName);
		
		String sql = "insert into " + Table_Name + "(name,`desc`,keyword_group_id) values(?,?,?)";
		try {
			ps=conn.prepareStatement(sql);
			ps.setString(1, target.getName());
			ps.setString(2, target.getDesc());
			ps.setInt(3, target.getKeyword_group_id());
			// True when at least one row was inserted; the new id is not read back into the
			// target.
			flag=(ps.executeUpdate()>0)?true:false;
	
		} catch (SQLException e) {
			
			e.printStackTrace();
		}
		finally {
			// An insert yields no result set, so only the statement and connection are closed.
			closeConn(null,ps,conn);
		}
		return flag;
	}

	public List<Target> listTarget() {
		List<Target> slist = new ArrayList<>();
		
		conn = new Conn(connName);
		String sql ="select * from " + Table_Name;
		try {
			ps=conn.prepareStatement(sql);
			rs=ps.executeQuery();
			while(rs.next()){	
				// Reads columns by position, so the table's first three columns feed node_id, name
				// and desc.
				Target tar=new Target(rs.getInt(1),rs.getString(2),rs.getString(3));
				slist.add(tar);
			}
		} catch (SQLException e) {
			
			e.printStackTrace();
		}
		finally {
			closeConn(rs, ps, conn);
		}
		// Empty when the table has no rows or the query throws.
		return slist;
	}
	
	public List<String> listTargetName() {
		List<String> slist = new ArrayList<>();
		
		conn = new Conn(connName);
		String sql ="select name from " + Table_Name;
		try {
			ps=conn.prepareStatement(sql);
			rs=ps.executeQuery();
			while(rs.next()){	
				String name=rs.getString(1);
				slist.add(name);
			}
		} catch (SQLException e) {
			
			e.printStackTrace();
		}
		finally {
			closeConn(rs, ps, conn);
		}
		return slist;
	}
	
	public  int queryIdByName(String name)
    {
		int id=0;
		conn = new Conn(connName);
		
		String sql = "select node_id from " + Table_Name + " where name=?";
		try {
			ps=conn.prepareStatement(sql);
			ps.setString(1, name);
			rs=ps.executeQuery();
			while(rs.next()){		
				id=rs.getInt(1);	
			}
			
		} catch (SQLException e) {		
			e.printStackTrace();
		}
		finally {
			closeConn(rs, ps, conn);
		}

		return id;
    }
	
	public Target queryOneByName(String name)
	{
		// Remains null when no row matches; with several matches, the last one is returned.
		Target tr=null;
		conn = new Conn(connName);
		
		String sql = "select * from " + Table_Name + " where name=?";
		try {
			ps=conn.prepareStatement(sql);
			ps.setString(1, name);
			rs=ps.executeQuery();
			while(rs.next()){	
				tr=new Target( rs.getInt(1), rs.getString(2), rs.getString(3) );
				
			}
			
		} catch (SQLException e) {		
			e.printStackTrace();
		}
		finally {
			closeConn(rs, ps, conn);
		}
		return tr;
	}
	
	/**
	 * Closes in the order result set, statement, connection, skipping any that are null.
	 */
	public static void closeConn(ResultSet rs, PreparedStatement ps, IConn conn) {
		try {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
			if (conn != null)
				conn.close();
		} catch (SQLException e) {

			e.printStackTrace();
		}
	}

	// 普通表, 非索引表
	protected static final String Table_Name = "ai_node_target";

	// 普通表索引, 非索引表
	protected static int Table_Index = 5;
}
