/*
 * Attributes reads attribute metadata rows from ai_meta_attribute into objects of this class. Two
 * constructors fill the current object from the row whose attr_id matches. The one-argument
 * constructor fetches its own connection and passes it to closeConnection. The two-argument
 * constructor uses the caller's connection and does not pass it on. listAttributes returns every
 * row, and setValueFromRS maps the same seven columns that both constructors map.
 */
package ai.mapping.meta.impl;

import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.mapping.IMapping;
import ai.mapping.meta.BaseMeta;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Attributes extends BaseMeta implements IMapping {
	
	/**
	 * The table name is concatenated into every SQL string in this class, while values are bound
	 * as parameters.
	 */
	protected static final String Table_Name = "ai_meta_attribute";
	protected static int Table_index = 0;
	
	/**
	 * "Object" and 0 remain when no row matches, because the setters run only inside the result
	 * loop.
	 */
	private String type="Object";
	private int length=0;
	
	public Attributes(){}
	
	/**
	 * If the query fails, the SQLException is printed and not rethrown. The object is then left
	 * with whatever defaults or values were set before the error.
	 */
	public Attributes(int attr_id){
		IConn conn = getCurrentConn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select * from "+Table_Name+" where attr_id=?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, attr_id);
			rs = ps.executeQuery();
			// If several rows share the attr_id, each row overwrites the previous one and the last
			// row's values remain.
			while(rs.next()) {
				setId(rs.getInt("attr_id"));
				setName(rs.getString("attribute_name"));
				setDesc(rs.getString("attribute_desc"));
				setChinese(rs.getString("attribute_chinese"));
				setType(rs.getString("attribute_type"));
				setLength(rs.getInt("attribute_length"));
				setRegex(rs.getString("attribute_regex"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs,ps,conn);
		}
	}
	
	/**
	 * conn is left out of the closeConnection call here, so the caller keeps using and closing it.
	 */
	public Attributes(int attr_id,IConn conn){
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select * from "+Table_Name+" where attr_id=?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, attr_id);
			rs = ps.executeQuery();
			while(rs.next()) {
				setId(rs.getInt("attr_id"));
				setName(rs.getString("attribute_name"));
				setDesc(rs.getString("attribute_desc"));
				setChinese(rs.getString("attribute_chinese"));
				setType(rs.getString("attribute_type"));
				setLength(rs.getInt("attribute_length"));
				setRegex(rs.getString("attribute_regex"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs,ps);
		}
	}
	
	/**
	 * Returns one new object per row, in ascending attr_id order, and an empty table gives an
	 * empty list. Any exception is printed, then wrapped in SQLException and thrown after rs and
	 * conn are closed.
	 */
	public List<Attributes> listAttributes() throws SQLException {
		List<Attributes> aList = new ArrayList<Attributes>();	
		IConn conn = getCurrentConn();
		ResultSet rs = null;
		String sql = "select * from " + Table_Name + " order by attr_id asc";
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
	
	/**
	 * Fills a fresh instance rather than this one, so each list entry is distinct. getInt gives 0
	 * when attribute_length is NULL.
	 */
	private Attributes setValueFromRS(ResultSet rs)throws SQLException{
		Attributes attrs = new Attributes();
		attrs.setId(rs.getInt("attr_id"));
		attrs.setName(rs.getString("attribute_name"));
		attrs.setDesc(rs.getString("attribute_desc"));
		attrs.setChinese(rs.getString("attribute_chinese"));
		attrs.setType(rs.getString("attribute_type"));
		attrs.setLength(rs.getInt("attribute_length"));
		attrs.setRegex(rs.getString("attribute_regex"));
		return attrs;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
