/*
 * Hybrid operation node built from command lines and stored in ai_hybrid_operation. saveToLocal
 * derives a name, comments and description from a list of CommandLine parent/child pairs, uses
 * checkToSave to refuse a name that is already stored, then inserts a row whose group id comes
 * from BitGroup. The node_id constructor reads an existing row back, getMaxHybridNodeId reports
 * the largest stored node_id, and deleteToLocal removes one row. Each method opens and closes its
 * own connection.
 */
package ai.vertex.hybrid.impl;

import ai.aspect.impl.CommandLine;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.exception.FieldException;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.mapping.bitmap.impl.BitGroup;
import ai.vertex.BaseVertex;
import ai.vertex.hybrid.BaseHybrid;
import ai.vertex.node.impl.CommandNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class Operation extends BaseHybrid {
	public static final String Table_Name = "ai_hybrid_operation";
	public static int sub_node_table_index = 21;

	public Operation() {
		Operation.sub_node_table_index = this.getSubIndex();
	}

	public Operation(int node_id) {
		super.setNode_id(node_id);
		Operation.sub_node_table_index = this.getSubIndex();
		IConn conn = new Conn();
		ResultSet rs = null;
		String sql = new StringBuilder(
				"select `name`, `desc`, `gid`, `comments` from ").append(Table_Name).append(" where node_id = ").append(node_id)
						.toString();
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				super.setName(rs.getString(1));
				super.setDesc(rs.getString(2));
				super.setGid(rs.getInt(3));
				super.setComments(rs.getString(4));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, conn);
		}
	}

	/**
	 * Returns 0 when the lines share neither parent nor child uid, 2 when a row with the derived
	 * name already exists, otherwise the insert's row count, or -1 if the insert throws
	 * SQLException. An empty list takes the shared-parent path and tries to store an empty name,
	 * desc and comments.
	 */
	public int saveToLocal(List<CommandLine> line_list) throws FieldException {
		int parentUID = -1;
		int childUID = -1;
		boolean parent_same = true;
		boolean child_same = true;
		String hybrid_name = "";
		String hybrid_comments = "";
		String hybrid_desc = "";
		// This first pass only compares every line's parent and child uid with those of the first
		// line.
		for (int i = 0; i < line_list.size(); i++) {
			CommandLine commandLine = line_list.get(i);
			if (i == 0) {
				parentUID = commandLine.getParentUid();
				childUID = commandLine.getChildUid();
			} else {
				if (parentUID != commandLine.getParentUid()) {
					parent_same = false;
				}
				if (childUID != commandLine.getChildUid()) {
					child_same = false;
				}
			}
		}
		if (!parent_same) {
			if (!child_same) {
				return 0;
			} else {
				// Shared child, differing parents: the commands are joined, e.g. lines (cp → f)
				// and (mv → f) give the name "cp|mv f" and the comments "cp-->f<--mv".
				for (int i = 0; i < line_list.size(); i++) {
					CommandLine commandLine = line_list.get(i);
					BaseVertex cmd_node = CommandNode.getUniNode(commandLine.getParentUid());
					BaseVertex arg_node = CommandNode.getUniNode(commandLine.getChildUid());
					if (i == 0) {
						hybrid_comments += cmd_node.getName() + "-->" + arg_node.getName();
					} else if (i == 1) {
						hybrid_comments += "<--" + cmd_node.getName();
					} else {
						hybrid_comments += "|" + cmd_node.getName();
					}
					hybrid_name += "|" + cmd_node.getName();
					// Null or blank descriptions are skipped; the rest are comma-joined, and the
					// leading comma is cut below.
					if ((commandLine.getDescription() != null) && (!"".equals(commandLine.getDescription()))) {
						hybrid_desc += "," + commandLine.getDescription();
					}
				}
				CommandLine first_command = line_list.get(0);
				BaseVertex end_node = CommandNode.getUniNode(first_command.getChildUid());
				// substring(1) drops the leading "|"; this branch always has at least two lines,
				// so the string is never empty.
				super.setName(hybrid_name.substring(1) + " " + end_node.getName());
				super.setComments(hybrid_comments);
				if (hybrid_desc.length() == 0) {
					super.setDesc(hybrid_desc);
				} else {
					super.setDesc(hybrid_desc.substring(1));
				}
			}
		} else {
			// Shared parent, which includes a single line: the first argument is kept whole and
			// each later argument loses its first character, e.g. (ls → -a), (ls → -l) give the
			// name "ls -al" and the comments "-a-->ls<---l".
			for (int i = 0; i < line_list.size(); i++) {
				CommandLine commandLine = line_list.get(i);
				BaseVertex cmd_node = CommandNode.getUniNode(commandLine.getParentUid());
				BaseVertex arg_node = CommandNode.getUniNode(commandLine.getChildUid());
				if (i == 0) {
					hybrid_name += cmd_node.getName() + " " + arg_node.getName();
					hybrid_comments += arg_node.getName() + "-->" + cmd_node.getName();
				} else if (i == 1) {
					hybrid_name += arg_node.getName().substring(1);
					hybrid_comments += "<--" + arg_node.getName();
				} else {
					hybrid_name += arg_node.getName().substring(1);
					hybrid_comments += "|" + arg_node.getName();
				}
				if ((commandLine.getDescription() != null) && (!"".equals(commandLine.getDescription()))) {
					hybrid_desc += "," + commandLine.getDescription();
				}
			}
			super.setName(hybrid_name);
			super.setComments(hybrid_comments);
			if (hybrid_desc.length() == 0)
				super.setDesc(hybrid_desc);
			else {
				super.setDesc(hybrid_desc.substring(1));
			}
		}
		// A name that is already stored stops the save before any insert.
		boolean check = checkToSave(getName());
		if (check) {
			return 2;
		}
		int result = -1;
		// The stored gid is one below the value BitGroup reports as next available.
		int group_id = (BitGroup.getNextAvailableGid() - 1);

		IConn conn = new Conn();
		PreparedStatement ps = null;
		// node_id is not in the column list, so the table supplies it; keyword_group_id comes from
		// the inherited field, which is 1 unless it was set.
		String sql = "insert into " + Table_Name + "(name,`desc`,gid,keyword_group_id,comments) values(?,?,?,?,?)";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, getName());
			ps.setString(2, getDesc());
			ps.setInt(3, group_id);
			ps.setInt(4, getKeyword_group_id());
			ps.setString(5, getComments());
			result = ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
					ps = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}
		return result;
	}

	private boolean checkToSave(String name) {
		boolean flag = false;
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select * from " + Table_Name + " where name = ?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			rs = ps.executeQuery();
			// Any matching row makes the result true; a query error leaves it false, which lets
			// the save go ahead.
			while (rs.next()) {
				flag = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (ps != null) {
					ps.close();
					ps = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}
		return flag;
	}

	public int getMaxHybridNodeId() {
		int result = -1;
		IConn conn = new Conn();
		ResultSet rs = null;
		String sql = "select max(node_id) from " + Table_Name;
		try {
			rs = conn.executeQuery(sql);
			// On an empty table MAX yields SQL NULL, which getInt reads as 0; -1 is returned only
			// when the query throws.
			while (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}
		return result;
	}

	@Override
	public int getSubIndex() {
		return SubNode.getSubIndex(Operation.Table_Name);
	}

	@Override
	public int getSubId() {
		return this.getNode_id();
	}

	public void deleteToLocal(int node_id) {

		IConn conn =new Conn();
		// SQLException is printed and not rethrown, so the method returns normally either way.
		String sql = new StringBuilder("delete from ").append(Table_Name).append(" where node_id = ").append(node_id).toString();
		try {
			conn.executeUpdate(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}
	}
	
}
