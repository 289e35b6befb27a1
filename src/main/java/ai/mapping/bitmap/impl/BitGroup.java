/*
 * Stores and queries group membership in the ai_bitmap_group table, where each row links a group
 * id (gid) to one member uid, together with the group size (dimension) and the member's position
 * (seq_index). Groups are created either one row at a time through addNode or in one batch through
 * addGroup. getHybridNodes resolves a vertex and its aspects to group ids, and then to hybrid node
 * objects built by reflection from the hybrid tables listed by SubNode. removeFromGroup and
 * updateBitmapSeq keep dimension and seq_index consistent inside a group. Methods that receive an
 * IConn leave it open; the others open and close their own connection.
 */
package ai.mapping.bitmap.impl;

import ai.aspect.BaseAspect;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.mapping.IMapping;
import ai.mapping.bitmap.BaseBitmap;
import ai.mapping.bitmap.GroupBitmap;
import ai.vertex.BaseVertex;
import ai.vertex.hybrid.BaseHybrid;

import java.lang.reflect.Constructor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BitGroup extends BaseBitmap implements IMapping {
	public static final String Table_Name = "ai_bitmap_group";

	/**
	 * 获取最新可用的GID
	 * 
	 * @return -1:数据库操作异常，出错
	 */
	public static int getNextAvailableGid() {
		// Stays -1 only if the query fails; on an empty table max(gid) is SQL NULL, which getInt
		// reads as 0, so the first gid handed out is 1.
		int result = -1;
		IConn conn = new Conn();
		String sql = "select max(gid) from " + Table_Name;
		try {
			ResultSet rs = conn.executeQuery(sql);
			while (rs.next()) {
				result = rs.getInt(1) + 1;
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		} finally {
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}
	}

	@Override
	public int addNode(BaseBitmap bitmap, IConn conn) {
		int result = -1;
		int seq_index = bitmap.getSequence();
		int dimension = bitmap.getDimension();
		int uid = bitmap.getUid();
		// The gid comes from a separate connection that reads max(gid)+1, so each call starts a
		// new single-member group rather than joining an existing one.
		int gid = getNextAvailableGid();

		String sql = new StringBuilder("insert into ").append(Table_Name).append("(gid, uid, dimension, seq_index) values(").append(gid).append(",")
				.append(uid).append(",").append(dimension).append(",").append(seq_index).append(")").toString();

		try {
			int infactRows = conn.executeUpdate(sql);
			// Returns the new gid only when at least one row was inserted; failures are printed
			// and give -1. The caller's connection is not closed here.
			if (infactRows >= 1) {
				result = gid;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public int addNode(BaseBitmap bitmap) {
		int result = -1;
		// Wraps the two-argument overload with a connection it owns, which is why it closes that
		// connection afterwards.
		IConn conn = getCurrentConn();

		try {
			result = addNode(bitmap, conn);
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		} finally {
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}

		return result;
	}

	/**
	 * 从主数据库表中删除
	 * 
	 * @param group_id
	 * @return
	 */
	public static boolean deleteToLocal(int group_id) {
		boolean delete = false;
		IConn conn = new Conn();
		String sql = new StringBuilder("delete from ").append(BitGroup.Table_Name).append(" where gid = ").append(group_id).toString();

		try {
			// Removes every member row of the group; true means at least one row was deleted.
			delete = conn.executeUpdate(sql) > 0 ? true : false;
		} catch (SQLException e) {
			e.printStackTrace();
			return delete;
		} finally {
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}

		return delete;
	}

	@Override
	public List<BaseHybrid> getHybridNodes(BaseVertex baseVertex, List<BaseAspect> baseAspectList) {
		// Builds a parenthesized SQL IN list that starts with the vertex uid followed by each
		// aspect eid, for example uid 5 with eids 7 and 9 gives "(5,7,9)"; with no aspects it is
		// just "(5)".
		String uid = new StringBuilder("(").append(baseVertex.getUid()).toString();// 点id
		if (baseAspectList.size() > 0) {
			for (BaseAspect baseAspect : baseAspectList) {
				uid = new StringBuilder(uid).append(",").append(baseAspect.getEid()).toString();// 边id
			}
		}
		uid = new StringBuilder(uid).append(")").toString();

		System.out.println(new StringBuilder("======in group uid").append(uid).toString());
		List<Integer> gids = getGidInBitmapGroup(uid);
		return getHybridByGid(gids);
	}

	/**
	 * 根据主分区表的uid、边的id查询Gid
	 * 
	 * @param uidstr
	 * @return
	 */
	public List<Integer> getGidInBitmapGroup(String uidstr) {
		List<Integer> gids = new ArrayList<Integer>();
		IConn conn = getCurrentConn();

		// uidstr is pasted in verbatim, so it must already be a parenthesized list. There is no
		// DISTINCT, so a gid appears once per matching member row.
		String sql = new StringBuilder("SELECT gid FROM ").append(Table_Name).append(" where")
				.append(" uid in ").append(uidstr).toString();
		
		try {
			ResultSet rs = conn.executeQuery(sql);
			while (rs.next()) {
				gids.add(rs.getInt(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return gids;
		} finally {
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}
		return gids;
	}

	/**
	 * 根据bitmapgroup的gid查询Hybrid
	 * 
	 * @param gids
	 * @return
	 */
	public List<BaseHybrid> getHybridByGid(List<Integer> gids) {
		List<BaseHybrid> hybridList = new ArrayList<BaseHybrid>();
		// Every hybrid table is queried for every gid, so the work grows as tables times gids.
		List<String> hybridtablelist = new SubNode().getHybirdTableName();
		IConn conn = getCurrentConn();

		String sql = "";
		try {
			for (int i = 0; i < hybridtablelist.size(); i++) {
				String hybirdtable_Name = hybridtablelist.get(i);
				for (int gid : gids) {
					sql = new StringBuilder("SELECT node_id FROM ").append(hybirdtable_Name).append(" where gid=").append(gid).toString();

					System.out.println(new StringBuilder("==getHybridByGid=sql:").append(sql).toString());
					ResultSet rs = conn.executeQuery(sql);
					while (rs.next()) {
						// The table name is mapped back to its sub-index so SubNode can supply the
						// hybrid class name, which is then instantiated through its int
						// constructor with node_id.
						int table_index = new SubNode().getSubIndex(hybirdtable_Name);
						SubNode sn = new SubNode(table_index);
						Class clazz = Class.forName(sn.getClassName());
						Constructor constructor = clazz.getConstructor(Integer.TYPE);
						BaseHybrid baseHybird = (BaseHybrid) constructor.newInstance(rs.getInt(1));
						hybridList.add(baseHybird);
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the whole scan, and the nodes collected up to that point are
			// returned.
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}
		return hybridList;
	}

	public List<Integer> getNodesByGid(Integer gid) {
		IConn conn = getCurrentConn();

		StringBuilder sb = new StringBuilder("SELECT uid FROM ");
		// Members come back in seq_index order, so the list reflects their positions in the group.
		sb.append(Table_Name).append(" ").append("WHERE gid = ").append(gid).append(" ORDER BY seq_index ASC");

		List<Integer> result = new ArrayList<Integer>();

		try {
			ResultSet rs = conn.executeQuery(sb.toString());

			while (rs.next()) {
				result.add(rs.getInt("uid"));
			}

			return result;
		} catch (SQLException e) {
			e.printStackTrace();
			return result;
		} finally {
			conn.close();
		}
	}

	public void addGroup(int gid, Collection<Integer> uids, IConn conn) throws SQLException {
		String sql = " insert into " + Table_Name + " (gid,uid,dimension,seq_index)" + " values(?,?,?,?) ";
		PreparedStatement insertGroup = conn.prepareStatement(sql);

		// seq_index is 1-based and follows the collection's iteration order, and every row records
		// the full collection size as its dimension. For example, uids [10,20,30] produce rows
		// with dimension 3 and seq_index 1, 2, 3.
		int counter = 1;
		for (Integer i : uids) {
			insertGroup.setInt(1, gid);
			insertGroup.setInt(2, i);
			insertGroup.setInt(3, uids.size());
			insertGroup.setInt(4, counter++);
			insertGroup.addBatch();
		}

		// All rows go in one batch on the caller's connection, which stays open.
		insertGroup.executeBatch();
		insertGroup.close();
	}

	/**
	 * remove uid from gid
	 * 
	 * @param gid
	 * @param uid
	 * @throws SQLException
	 */
	public void removeFromGroup(int gid, int uid, IConn conn) throws SQLException {
		// The update must run before the delete, because the src subquery reads the removed
		// member's dimension and seq_index. Every row of the group loses one from its dimension,
		// and rows after the removed position shift down. For example, with dim 3 and seq 1,2,3,
		// removing seq 2 leaves dim 2 and seq 1,2. If the uid is not in the group, src is empty
		// and nothing changes.
		String updateSQL = String.format(
				"UPDATE %s AS `dest`, (SELECT * FROM %s WHERE gid = ? and uid = ?) AS `src` "
						+ "SET `dest`.dimension = `src`.dimension - 1, " + "`dest`.seq_index = CASE WHEN `dest`.seq_index > `src`.seq_index "
						+ "THEN `dest`.seq_index - 1 ELSE `dest`.seq_index END " + "WHERE `dest`.gid = ?",
				Table_Name, Table_Name);
		PreparedStatement updatePs = conn.prepareStatement(updateSQL);
		updatePs.setInt(1, gid);
		updatePs.setInt(2, uid);
		updatePs.setInt(3, gid);
		updatePs.executeUpdate();

		// 2. delete from group bitmap
		String removeSQL = String.format("DELETE FROM %s WHERE gid = ? AND uid = ?", Table_Name);
		PreparedStatement ps = conn.prepareStatement(removeSQL);
		ps.setInt(1, gid);
		ps.setInt(2, uid);
		ps.executeUpdate();
	}

	public List<GroupBitmap> getGroupBitmap() {
		List<GroupBitmap> result = new ArrayList<GroupBitmap>();

		IConn conn = new Conn();
		// map_id is selected as well, so the loaded rows can later be addressed individually
		// through updateBitmapSeq.
		String sql = "select map_id,gid, uid, dimension, seq_index  from " + Table_Name;

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();

			while (rs.next()) {
				GroupBitmap bitmap = new GroupBitmap();
				bitmap.setMapId(rs.getInt(1));
				bitmap.setGid(rs.getInt(2));
				bitmap.setUid(rs.getInt(3));
				bitmap.setDimension(rs.getInt(4));
				bitmap.setSequence(rs.getInt(5));
				result.add(bitmap);
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
	}

	/**
	 * 查询所有bitmap group的gid
	 * 
	 * @return
	 */
	public List<Integer> getBitmapGid() {
		List<Integer> result = new ArrayList<Integer>();

		IConn conn = new Conn();
		String sql = "select distinct gid from " + Table_Name;

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();

			while (rs.next()) {
				result.add(rs.getInt(1));
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
	}

	/**
	 * 调整顺序
	 * 
	 * @param mapId 主键
	 * @param seq   顺序下标
	 * @param conn  数据库连接
	 * @return 受影响的行数
	 * @throws SQLException
	 */
	public int updateBitmapSeq(int mapId, int seq, IConn conn) throws SQLException {
		int result = -1;

		PreparedStatement ps = null;
		String sql = "update " + Table_Name + " set seq_index=? where map_id=?";

		ps = conn.prepareStatement(sql);
		ps.setInt(1, seq);
		ps.setInt(2, mapId);
		result = ps.executeUpdate();

		// Only the statement is closed; the caller keeps ownership of the connection. Returns the
		// number of rows whose map_id matched.
		BaseIndex.closeConnection(ps);

		return result;
	}

	public int updateBitmapUid(int oldUid, int newUid) {
		int result = -1;

		PreparedStatement ps = null;
		// Replaces the uid in every group that contains it, not only in one gid.
		String sql = "update " + Table_Name + " set uid=? where uid=?";
		IConn conn = new Conn();

		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, newUid);
			ps.setInt(2, oldUid);
			result = ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			return result;
		} finally {
			if (conn != null) {
				conn.close();
			}
		}

		return result;
	}
}
