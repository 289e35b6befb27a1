/*
 * Specializes the aspect edge for the ai_aspect_command_line table at index 12, where a row's
 * comment is derived from the vertex names according to direction. Constructors either build a new
 * edge from two vertices, filling comments and desc, or load a stored row, including desc, by
 * edge_id. saveToLocal fills in missing comments before delegating to the base insert, and
 * checkInsertToLocal reports whether a matching row already exists. Two list queries read comments
 * from this table or from the joined child nodes. checkInsertToLocal(IConn), getAllArgsByCmd and
 * getAllCommbine close the connection they are given.
 */
package ai.aspect.impl;

import ai.aspect.BaseAspect;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.exception.FieldException;
import ai.vertex.BaseVertex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CommandLine extends BaseAspect{

	private static final String Table_Name="ai_aspect_command_line";
	private static int Table_Index=12;
	                                    
	public CommandLine(int pUid, int cUid, String direct) {
		super(pUid, cUid, direct);
		bind(Table_Name,Table_Index);
	}
	
	/**
	 * direct must be non-null. "->" yields comments "childName-->parentName", "<-" yields
	 * "parentName-->childName", and any other value leaves comments null. A null or empty desc
	 * falls back to the child's description.
	 */
	public CommandLine(BaseVertex parent, BaseVertex child, String direct, String desc) {
		super(parent,child,direct);
		bind(Table_Name,Table_Index);
		if(this.getDirection().equals("->")) {
			this.setComments(new StringBuilder().append(child.getName()).append("-->").append(parent.getName()).toString());
		} else if (this.getDirection().equals("<-")) {
			this.setComments(new StringBuilder().append(parent.getName()).append("-->").append(child.getName()).toString());
		}
		if (desc != null && desc.length() != 0) {
			this.setDesc(desc);
		} else {
			this.setDesc(child.getDesc());
		}
	}
	
	/**
	 * Builds the same fields as the four-argument constructor.
	 */
	public CommandLine(BaseVertex parent, BaseVertex child, String direct, String desc, IConn conn) {
		super(parent,child,direct);
		bind(Table_Name,Table_Index);
		if(this.getDirection().equals("->")) {
			this.setComments(new StringBuilder().append(child.getName()).append("-->").append(parent.getName()).toString());
		} else if (this.getDirection().equals("<-")) {
			this.setComments(new StringBuilder().append(parent.getName()).append("-->").append(child.getName()).toString());
		}
		if (desc != null && desc.length() != 0) {
			this.setDesc(desc);
		} else {
			this.setDesc(child.getDesc());
		}
	}
	
	/**
	 * Reads desc as well as the columns init reads, by column position. A missing row leaves the
	 * fields unset, and errors are only printed.
	 */
	public CommandLine(int edge_id) {
		super(Table_Name, Table_Index);
		this.setEdgeId(edge_id);
		IConn conn = new Conn();
		ResultSet rs = null;
		String sql = new StringBuilder("select direction, parent_uid, child_uid, comments, `desc` from ").append(this.Aspect_Table_Name)
				 .append(" where edge_id='").append(edge_id).append("'").toString();
		try{
			rs = conn.executeQuery(sql);
			while(rs.next()){
				this.setDirection(rs.getString(1));
				this.setParentUid(rs.getInt(2));
				this.setChildUid(rs.getInt(3));
				this.setComments(rs.getString(4));
				this.setDesc(rs.getString(5));
			}
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.closeConnection(rs, conn);
		}
	}
	
	@Override
	public int getSubIndex() {
		return this.sub_aspect_table_index;
	}
	
	/**
	 * Table name and index stay unset until bind is called, so methods built on Aspect_Table_Name
	 * need that first.
	 */
	public CommandLine() {
		super();
	}
	
	/**
	 * Derives comments only when they are null or empty, looking the vertices up by uid. A
	 * direction other than "->" or "<-" then throws FieldException, which makes saveNode roll back
	 * and return -1.
	 */
	public int saveToLocal(IConn conn) throws FieldException {
		if (this.getComments() == null || this.getComments().length() == 0) {
			if(this.getDirection().equals("->")) {
				this.setComments(new StringBuilder().append(this.getChild().getName()).append("-->").append(this.getParent().getName()).toString());;
			} else if (this.getDirection().equals("<-")) {
				this.setComments(new StringBuilder().append(this.getParent().getName()).append("-->").append(this.getChild().getName()).toString());
			} else {
				throw new FieldException("No Comments");
			}
		}
		return super.saveToLocal(conn);
	}
	
	public int saveToLocal2(IConn conn) throws FieldException {
		return saveToLocal(conn);
	}
	
	/**
	 * Overwrites comments from the current vertex names for "->" and "<-" before searching, so a
	 * stale comment is replaced. Returns true when at least one row matches direction, both uids
	 * and that comment, and false on no match or on SQLException. This variant opens and closes
	 * its own connection.
	 */
	public boolean checkInsertToLocal() {
		IConn conn = new Conn();
		String sql = new StringBuilder("select * from ").append(this.Aspect_Table_Name)
				 .append(" where direction = ? and parent_uid = ? and child_uid = ? and comments=?").toString();
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean check = false;
		if(this.getDirection().equals("->")) {
			this.setComments(new StringBuilder().append(this.getChild().getName()).append("-->").append(this.getParent().getName()).toString());;
		} else if (this.getDirection().equals("<-")) {
			this.setComments(new StringBuilder().append(this.getParent().getName()).append("-->").append(this.getChild().getName()).toString());
		}
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1,this.getDirection());
			ps.setInt(2,this.getParentUid());
			ps.setInt(3,this.getChildUid());
			ps.setString(4, this.getComments());
			rs = ps.executeQuery();
			while (rs.next()) {
				check = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close(); ps=null;
				}
				if (rs != null) {
					rs.close(); rs=null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (conn!=null){
				conn.close(); conn=null;
			}
		}
		return check;
	}
	
	/**
	 * Runs the same check on a supplied connection, which is closed in the finally block, so the
	 * caller cannot reuse it afterwards.
	 */
	public boolean checkInsertToLocal(IConn conn) {
		String sql = new StringBuilder("select * from ").append(this.Aspect_Table_Name)
				 .append(" where direction = ? and parent_uid = ? and child_uid = ? and comments=?").toString();
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean check = false;
		if(this.getDirection().equals("->")) {
			this.setComments(new StringBuilder().append(this.getChild().getName()).append("-->").append(this.getParent().getName()).toString());;
		} else if (this.getDirection().equals("<-")) {
			this.setComments(new StringBuilder().append(this.getParent().getName()).append("-->").append(this.getChild().getName()).toString());
		}
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1,this.getDirection());
			ps.setInt(2,this.getParentUid());
			ps.setInt(3,this.getChildUid());
			ps.setString(4, this.getComments());
			rs = ps.executeQuery();
			while (rs.next()) {
				check = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close(); ps=null;
				}
				if (rs != null) {
					rs.close(); rs=null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (conn!=null){
				conn.close(); conn=null;
			}
		}
		return check;
	}
	
	/**
	 * Returns the comments of every node that is a child of cmdId in this table, found by joining
	 * child_uid to the node table's nid. An empty list means no children and null means the query
	 * failed; the given connection is closed on return.
	 */
	public List<String> getAllArgsByCmd(int cmdId, IConn conn) {
		List<String> list = new ArrayList<String>();
		// Uses the static table name rather than Aspect_Table_Name, so this query does not depend
		// on bind having been called.
		String sql = "select b.comments from " + Table_Name + " a,ai_unindex_node b where a.child_uid=b.nid and a.parent_uid=?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		String comments = null;;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, cmdId);
			rs = ps.executeQuery();
			while (rs.next()){
				comments = rs.getString(1);
				list.add(comments);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.close(); rs=null;
				}
				if (ps != null) {
					ps.close(); ps=null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (conn != null){
				conn.close(); conn=null;
			}
		}
		return list;
	}
	
	/**
	 * Returns every comments value in the table, one per row with duplicates and nulls kept. It
	 * returns null on SQLException, and the passed connection is closed.
	 */
	public List<String> getAllCommbine(IConn conn) {
		List<String> list = new ArrayList<String>();
		String sql = "select comments from  " + Table_Name;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String comment = rs.getString("comments");
				list.add(comment);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.close(); rs=null;
				}
				if (ps!=null){
					ps.close(); ps=null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.close(); conn=null;
			}
		}
		return list;
	}
}
