/*
 * Maintains ordered sets in the ai_bitmap_set table, where each row places one member uid in a set
 * (sid) at position seq_index, with the set size stored as dimension. Nodes are inserted singly or
 * as a list, and a node without a set id is given the next free sid. deleteNodeFromSet reads the
 * member's row before deleting it, then renumbers the rest of that set and lowers its dimension,
 * rolling back the caller's connection when a step reports a negative count. getSetUids returns a
 * set's members in position order.
 */
package ai.mapping.bitmap.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.mapping.IMapping;
import ai.mapping.bitmap.BaseBitmap;
import ai.mapping.bitmap.SetBitmap;
import ai.vertex.set.BaseSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class BitSet extends BaseBitmap implements IMapping {
	public static final String Table_Name = "ai_bitmap_set";

	/**
	 * 获取最新可用的SID
	 * 
	 * @return -1:数据库操作异常，出错
	 */
	public static int getNextAvailableSid() {
		int result = -1;
		IConn conn = new Conn();
		String sql = "select max(sid) from " + Table_Name;
		try {
			ResultSet rs = conn.executeQuery(sql);
			while (rs.next()) {
				// An empty table yields NULL, read as 0 by getInt, so the first sid is 1; -1 is
				// returned only on failure.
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
	public int addNode(BaseSet node, IConn conn) {
		int result = -1;
		int set_id = node.getSetId();

		// A negative set id means the node has no set yet, so max(sid)+1 is allocated and written
		// back onto the node before the insert.
		if (set_id < 0) {
			set_id = node.setSetId(getNextAvailableSid());
		}

		int seq_in_set = node.getSequence();
		int dimension = node.getDimension();
		int uid = node.getUid();

		String sql = new StringBuilder("insert into ").append(Table_Name).append("(sid, uid, dimension, seq_index) values(").append(set_id).append(",").append(uid).append(",")
				.append(dimension).append(",").append(seq_in_set).append(")").toString();

		try {
			int infactRows = conn.executeUpdate(sql);
			// Returns the sid used when a row was inserted; otherwise -1, and the caller's
			// connection stays open.
			if (infactRows >= 1) {
				result = set_id;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public int addNode(BaseSet node) {
		int result = -1;
		IConn conn = getCurrentConn();

		try {
			result = addNode(node, conn);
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

	@Override
	public int deleteNodeFromSet(int uid, IConn conn) throws SQLException {
		int result = -1;

		// get bitmap of deleting node
		SetBitmap bitmapToDelete = getBitmapByUid(uid, conn);

		result = deleteNode(uid, conn);

		if (result < 0) {
			conn.rollback();
			return result;
		}

		// no item found > return 0
		if (bitmapToDelete == null) {
			return result;
		}

		// retrieve all bitmap for sid
		List<SetBitmap> bitmapSet = getBitmapBySid(bitmapToDelete.getSid(), conn);

		// update bitmap
		int dim = bitmapToDelete.getDimension() - 1;
		for (SetBitmap bitmap : bitmapSet) {
			bitmap.setDimension(dim);

			int seq = bitmap.getSequence();

			if (seq > bitmapToDelete.getSequence()) {
				bitmap.setSequence(seq - 1);
			}

			result = updateBitmap(bitmap, conn);

			if (result < 0) {
				conn.rollback();
				return result;
			}
		}

		// Holds the row count of the last update, or the delete count if the set has no remaining
		// rows.
		return result;
	}

	/**
	 * 删除uid 代表的子孩子
	 * 
	 * @param uid
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	private int deleteNode(int uid, IConn conn) throws SQLException {
		int result = -1;
		// Deletes every row holding this uid, whichever set it is in, and returns how many rows
		// were removed.
		String sql = "delete from " + Table_Name + " where uid=?";
		PreparedStatement ps = null;

		ps = conn.prepareStatement(sql);
		ps.setString(1, Integer.toString(uid));
		result = ps.executeUpdate();
		ps.close();

		return result;
	}

	/**
	 * 更新bitmap 顺序
	 * 
	 * @param bitmap
	 * @param conn
	 * @throws SQLException
	 */
	private int updateBitmap(SetBitmap bitmap, IConn conn) throws SQLException {
		int result = -1;

		String sql = "UPDATE " + Table_Name + " SET dimension = ?, seq_index = ? WHERE sid=? and uid=?";
		PreparedStatement ps = null;

		ps = conn.prepareStatement(sql);
		ps.setInt(1, bitmap.getDimension());
		ps.setInt(2, bitmap.getSequence());
		ps.setInt(3, bitmap.getSid());
		ps.setInt(4, bitmap.getUid());
		result = ps.executeUpdate();

		ps.close();
		return result;
	}

	/**
	 * 根据组号拿到所有bitmap
	 * 
	 * @param sid
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	private List<SetBitmap> getBitmapBySid(int sid, IConn conn) throws SQLException {

		// Sorting by seq_index returns the members in position order.
		String sql = "SELECT sid, uid, dimension, seq_index FROM " + Table_Name + " WHERE sid=? ORDER BY seq_index ASC";

		List<SetBitmap> result = new ArrayList<SetBitmap>();
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setInt(1, sid);

		ResultSet rs = ps.executeQuery();

		while (rs.next()) {
			SetBitmap bitmap = new SetBitmap();

			int uid = rs.getInt("uid");
			int dimension = rs.getInt("dimension");
			int sequence = rs.getInt("seq_index");

			bitmap.setSid(sid);
			bitmap.setUid(uid);
			bitmap.setDimension(dimension);
			bitmap.setSequence(sequence);

			result.add(bitmap);
		}

		rs.close();
		ps.close();

		return result;
	}

	/**
	 * 根据 child 拿到 bitmap
	 * 
	 * @param uid
	 * @return
	 * @throws SQLException
	 */
	private SetBitmap getBitmapByUid(int uid, IConn conn) throws SQLException {
		String sql = "SELECT sid, dimension, seq_index FROM " + Table_Name + " WHERE uid = ?";
		SetBitmap result = null;

		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setInt(1, uid);

		ResultSet rs = ps.executeQuery();

		// If the uid appears in several rows, the last one read is kept; null means the uid is in
		// no set.
		while (rs.next()) {
			result = new SetBitmap();

			int sid = rs.getInt("sid");
			int dimension = rs.getInt("dimension");
			int sequence = rs.getInt("seq_index");

			result.setUid(uid);
			result.setSid(sid);
			result.setDimension(dimension);
			result.setSequence(sequence);
		}

		rs.close();
		ps.close();
		return result;
	}

	public int addSet(List<BaseSet> set, IConn conn) {
		int result = -1;

		// Each node goes through addNode on the same connection. The first failure returns -1
		// without undoing the inserts already made.
		ListIterator<BaseSet> li = set.listIterator();

		while (li.hasNext()) {
			BaseSet node = li.next();
			if (addNode(node, conn) < 0)
				return -1;
			// On success the result is the set id of the last node; an empty list returns -1.
			result = node.getSetId();
		}

		return result;
	}

	public int addSet(List<BaseSet> set) {
		int result = -1;
		IConn conn = getCurrentConn();

		try {
			result = addSet(set, conn);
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

	public static int[] getSetUids(int sid) {

		List<Integer> result = new ArrayList<Integer>();
		IConn conn = new Conn();

		// Ordered by seq_index, so the array lists the set's members by position. Any query error
		// is printed, and the uids read so far, possibly none, are still returned.
		String sql = new StringBuilder("select uid, seq_index").append(" from ").append(Table_Name).append(" where sid=").append(sid).append(" order by seq_index")
				.toString();

		try {
			ResultSet rs = conn.executeQuery(sql);
			while (rs.next()) {
				result.add(rs.getInt(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}

		int[] resultArr = new int[result.size()];
		for (int i = 0; i < result.size(); i++) {
			resultArr[i] = result.get(i);
		}

		return resultArr;
	}
}
