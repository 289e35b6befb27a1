/*
 * Relations manages rows of ai_meta_relation: loading one by rel_id, listing all, checking for
 * duplicates and inserting. The String addRelation first calls checkNameExists, which obtains and
 * closes its own connection, and then obtains another connection for the insert. list2json turns a
 * list built by listRelation into a JSON array. It passes each text field through escapeJson. Most
 * database methods wrap failures in SQLException after closing what they opened, but the String
 * addRelation reports its outcome as a message instead.
 */
package ai.mapping.meta.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.mapping.IMapping;
import ai.mapping.meta.BaseMeta;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 关系
 */
public class Relations extends BaseMeta implements IMapping {
	
	protected static final String Table_Name = "ai_meta_relation";
	protected static int Table_index = 0;
	
	//表示1为单向；0表示双向
	private int uni_direction = 1;
	
	/**
	 * Not read from or written to the table by any method here; only the setter changes it.
	 */
	private int relKeywordGroup;
	
	public Relations(){}
	
	/**
	 * Opens a new Conn directly instead of calling getCurrentConn. If no row matches,
	 * uni_direction keeps its default of 1.
	 */
	public Relations(int rel_id) throws SQLException{
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select * from "+Table_Name+" where rel_id=?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, rel_id);
			rs = ps.executeQuery();
			while(rs.next()) {
				setId(rs.getInt("rel_id"));
				setName(rs.getString("relation_name"));
				setDesc(rs.getString("relation_desc"));
				setChinese(rs.getString("relation_chinese"));
				setUniDirection(rs.getInt("uni_direction"));
				setRegex(rs.getString("relation_regex"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if(rs!=null) rs.close();
			if(ps!=null) ps.close();
			if(conn!=null) conn.close();
		}
		
	}
	
	/**
	 * Every value is written as a JSON string, including rel_id and uni_direction, and an empty
	 * list gives "[]". Example: a relation with id 3 and name a"b yields
	 * {"rel_id":"3","relation_name":"a\"b",...}. A null name yields "null" in quotes, because
	 * StringBuffer appends null as the text null.
	 */
	public String list2json(List<Relations> list) {
		StringBuffer jsonsb = new StringBuffer();
		jsonsb.append("[");
		for (int i = 0; i < list.size(); i++) {
			Relations relation = list.get(i);
			jsonsb.append("{");
			jsonsb.append("\"rel_id\":\"").append(relation.getId()).append("\",");
			jsonsb.append("\"relation_name\":\"").append(escapeJson(relation.getName())).append("\",");
			jsonsb.append("\"relation_desc\":\"").append(escapeJson(relation.getDesc())).append("\",");
			jsonsb.append("\"relation_chinese\":\"").append(escapeJson(relation.getChinese())).append("\",");
			jsonsb.append("\"uni_direction\":\"").append(relation.getUniDirection()).append("\",");
			jsonsb.append("\"relation_regex\":\"").append(escapeJson(relation.getRegex())).append("\"");
			// The comma is left off only after the last element, so the array has no trailing
			// separator.
			if(i==list.size()-1)
				jsonsb.append("}");
			else				
				jsonsb.append("},");
		}
		jsonsb.append("]");
		return jsonsb.toString();
	}
	
	// 转义JSON字符串中的反斜杠、双引号和控制字符，null原样返回
	private static String escapeJson(String value) {
		if(value==null) return null;
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c == '\\' || c == '"')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * Returns true if any row matches either the name or the Chinese label. count(*) yields one
	 * row, and the rs.next guard leaves the result false if there is none.
	 */
	public boolean checkNameExists(String name, String chinese) throws SQLException {
		boolean result = false;
		IConn conn = getCurrentConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select count(*) from "+Table_Name+" where relation_name=? or relation_chinese=?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			ps.setString(2, chinese);
			rs = ps.executeQuery();
			int rsInt = 0;
			if(rs.next()) rsInt = rs.getInt(1);
			if(rsInt>0) result = true;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally {
			if(rs!=null) rs.close();
			if(ps!=null) ps.close();
			if(conn!=null) conn.close();
		}
		
		return result;
	}
	
	public boolean addRelation(Relations relation) throws SQLException{
		boolean flag=false;
		IConn conn = getCurrentConn();
		PreparedStatement ps = null;
		String sql = "insert into "+Table_Name+
				"(relation_name,relation_desc,relation_chinese,uni_direction,relation_regex)"+
				" values(?,?,?,?,?)";
		try {
			 ps = conn.prepareStatement(sql);
			 ps.setString(1, relation.getName());
			 ps.setString(2, relation.getDesc());
			 ps.setString(3, relation.getChinese());
			 ps.setInt(4, relation.getUniDirection());
			 ps.setString(5, relation.getRegex());
			 // flag is true when at least one row was inserted.
			 flag = ps.executeUpdate()>0?true:false;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally{
			if(ps!=null) ps.close();
			if(conn!=null) conn.close();
		}
		return flag;
	}
	
	/**
	 * Returns a message string instead of throwing. A name or Chinese label already in the table
	 * stops the method before any insert. A non-numeric uni_direction raises NumberFormatException
	 * at Integer.valueOf. The catch here does not handle it, so it reaches the caller after
	 * finally runs.
	 */
	public String addRelation(String name, String chinese, String desc, String uni_direction, String regex){
		boolean flag=false;
		String sql = null;
		PreparedStatement prst = null;
		IConn conn = null;
		String msg=null;
		try {
			boolean isExists = checkNameExists(name, chinese);
			if(isExists) {
				msg = " 关系符已经存在，请重新输入！ ";
			} else {
				// This connection is fetched only after checkNameExists has closed its own
				// connection.
				conn = getCurrentConn();
				sql = "insert into "+Table_Name+"(relation_name,relation_desc,relation_chinese,uni_direction,relation_regex)"+
						" values(?,?,?,?,?)";
				prst = conn.prepareStatement(sql);
				prst.setString(1, name);
				prst.setString(2, desc);
				prst.setString(3, chinese);
				prst.setInt(4, Integer.valueOf(uni_direction));
				prst.setString(5, regex);
				flag = prst.executeUpdate()>0?true:false;
				if(flag){
					msg="添加成功!";
				}else{
					msg="添加失败！";
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			msg="添加失败！";
		} finally{
			// A failure while closing prst is printed, so conn is still closed afterwards.
			if(prst!=null){
				try {
					prst.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(conn!=null) conn.close();
		}
		return msg;
	}
	
	/**
	 * The query has no order by, so rows come in whatever order the database returns them. An
	 * empty table gives an empty list.
	 */
	public List<Relations> listRelation() throws SQLException{
		List<Relations> aList = new ArrayList<Relations>();	
		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = "select * from " + Table_Name;
		try {
			rs = conn.executeQuery(sql);
			while(rs.next()) {
				aList.add(setValueFromRS(rs));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		} finally{
			if(rs!=null) rs.close();
			if(conn!=null) conn.close();
		}
			
		return aList;
	}
	
	private Relations setValueFromRS(ResultSet rs)throws SQLException{
		Relations relation = new Relations();
		relation.setId(rs.getInt("rel_id"));
		relation.setName(rs.getString("relation_name"));
		relation.setDesc(rs.getString("relation_desc"));
		relation.setChinese(rs.getString("relation_chinese"));
		// getInt gives 0 for a NULL uni_direction, which the field comment defines as two-way.
		relation.setUniDirection(rs.getInt("uni_direction"));
		relation.setRegex(rs.getString("relation_regex"));
		return relation;
	}

	public int getUniDirection() {
		return uni_direction;
	}

	public void setUniDirection(int uni_direction) {
		this.uni_direction = uni_direction;
	}

	public int getRelKeywordGroup() {
		return relKeywordGroup;
	}

	public void setRelKeywordGroup(int relKeywordGroup) {
		this.relKeywordGroup = relKeywordGroup;
	}

}
