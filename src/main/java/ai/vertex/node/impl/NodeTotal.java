/*
 * Lists the nodes of one node table together with their ids from ai_unindex_node, and renders such
 * a list as a JSON array of nid and nodeName pairs. getAllNodeName checks the table's columns to
 * pick the join key, and list2json serialises its result. The saveToLocal and getSubIndex
 * overrides just return 0.
 */
package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.utils.TableUtil;
import ai.vertex.node.BaseNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 节点总数
 */
public class NodeTotal extends BaseNode {

	/**
	 * Builds the array by hand. An empty list gives "[]", and the nid is written as a quoted
	 * string.
	 */
	public String list2json(List<NodeTotal> list){
		StringBuffer jsonsb = new StringBuffer();
		jsonsb.append("[");
		for (int i = 0; i < list.size(); i++) {
			NodeTotal node = list.get(i);
			jsonsb.append("{");
			jsonsb.append("\"nid\":\"").append(node.getNode_id()).append("\",");
			// Backslashes are escaped before quotes, so the backslash added for a quote is not
			// doubled again. For example, a"b becomes a\"b.
			jsonsb.append("\"nodeName\":\"").append(node.getName().replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
			// A comma is written after every object except the last.
			if(i == list.size()-1){
				jsonsb.append("}");
			}else{
				jsonsb.append("},");
			}
		}
		jsonsb.append("]");
		return jsonsb.toString();
	}

	/**
	 * 根据不同的节点，查询相关信息
	 * @param subid 子节点表索引
	 * @param tablename 节点表名
	 * @return
	 */
	public List<NodeTotal> getAllNodeName(int subid,String tablename) {
		List<NodeTotal> list = new ArrayList<NodeTotal>();
		IConn conn = new Conn();
		//根据节点表的字段来判断时候是node_id还是其他字段
		String sql = null;
		List<String> fields = TableUtil.getFiledName(conn, tablename);
		// Tables that have a node_id column join on it; any other table is joined on its nid
		// column.
		if(fields.contains("node_id")){
			sql = "SELECT nid,a.* FROM (SELECT * FROM ai_unindex_node WHERE sub_node_table_index=?) b,"+quoteIdentifier(tablename)+" a WHERE a.node_id=b.sub_id_in_table ";
		}else{
			sql = "SELECT nid,a.* FROM (SELECT * FROM ai_unindex_node WHERE sub_node_table_index=?) b,"+quoteIdentifier(tablename)+" a WHERE a.nid=b.sub_id_in_table ";
		}

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, subid);
			rs = ps.executeQuery();
			while (rs.next()) {
				NodeTotal nodeTotal = new NodeTotal();
				nodeTotal.setNode_id(rs.getInt(1));
				// Column 1 is nid from the index table and columns 2 onward are a.*, so column 3
				// is the node table's second column. For ai_node_measure, that is name.
				nodeTotal.setName(rs.getString(3));
				list.add(nodeTotal);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}

				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.close();
				conn = null;
			}

		}
		return list;
	}

	@Override
	protected int saveToLocal(IConn conn) {
		// Returns a fixed 0. This class names no table of its own.
		return 0;
	}

	@Override
	public int getSubIndex() {
		return 0;
	}

	private static String quoteIdentifier(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

}
