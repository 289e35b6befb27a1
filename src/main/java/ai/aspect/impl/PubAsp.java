/*
 * Stores and removes parent–child relation rows in a table named by the caller, each row holding
 * two uids, comments, a direction and two weights. The three-argument add and delete run as one
 * transaction. Using getCount on the same connection, they shift an endpoint's stored aspect id by
 * the sub-aspect's hash when that node gains its first row or is counted in exactly one row. They
 * then write the row and add or remove its UniEdge entry, committing only once every step
 * succeeds. addAsp, checkAspExist and the two-argument delete touch only the relation row, each on
 * its own connection.
 */
package ai.aspect.impl;

import ai.aspect.BaseAspect;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.exception.FieldException;
import ai.index.subindex.impl.SubHash;
import ai.index.unindex.impl.UniEdge;
import ai.index.unindex.impl.UniNode;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 定义某一行的信息，都有哪些信息
 *
 */
@Deprecated
public class PubAsp extends BaseAspect {
	
   public PubAsp(){
	   super();
   }
   
   public PubAsp(int uid,int uid2,String comments) {
	 super(uid,uid2,comments);
}
   
	/***
	 * 添加某一个点的信息
	 * 
	 * @param linePuBasp
	 * @param tableName
	 * @param subAspectID
	 * @return 是否添加成功
	 */
	public boolean addLineInfo(PubAsp linePuBasp, String tableName, int subAspectID) {
		boolean added = false;

		// Each call opens its own connection and closes it in finally, so calls share no
		// connection state.
		IConn cs = new Conn();
		String sql = new StringBuilder("insert into ").append(tableName).append("(parent_uid,child_uid,comments,direction,parent_weight,child_weight) values(?,?,?,?,?,?)").toString();
		PreparedStatement ps = null;
		SubHash subHash = new SubHash();
		 UniNode uniNode = new UniNode();

		try {
			// With autocommit off, the aspect-id updates, the insert and the UniEdge entry commit
			// together or are rolled back together in the catch. Without this, a failure after the
			// first update would leave a node's id changed with no row written.
			cs.setAutoCommit(false);
			// One hash for the sub-aspect is read once and applied to both endpoints.
			BigInteger hashInteger = subHash.getHashInteger(subAspectID, cs);
				// 如果不存在父节点更新
				if (getCount(linePuBasp.getParentUid(), tableName, cs) == 0) {
					// The count is taken before the insert, so 0 means this row will be the
					// parent's first. The aspect id is stored as a decimal string and added to as
					// a BigInteger: a stored "8" with a hash of 2 is written back as "10". A count
					// of -1 from a failed query skips the update.
					BigInteger integer = new BigInteger(uniNode.getAidByUid(linePuBasp.getParentUid(), cs));
					BigInteger resultInteger = integer.add(hashInteger);
					uniNode.updateAspectId(resultInteger.toString(), linePuBasp.getParentUid(), cs);
				}
				// 如果不存在子节点更新
				if (getCount(linePuBasp.getChildUid(), tableName,cs) == 0) {
					BigInteger integer = new BigInteger(uniNode.getAidByUid(linePuBasp.getChildUid(), cs));
					BigInteger resultInteger = integer.add(hashInteger);
					uniNode.updateAspectId(resultInteger.toString(), linePuBasp.getChildUid(), cs);
				}
				
				ps = cs.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
				ps.setInt(1, linePuBasp.getParentUid());
				ps.setInt(2, linePuBasp.getChildUid());
				ps.setString(3, linePuBasp.getComments());
				ps.setString(4, linePuBasp.getDirection());
				ps.setInt(5, linePuBasp.getParentWeight());
				ps.setInt(6, linePuBasp.getChildWeight());
				ps.executeUpdate();
				
				ResultSet keys = ps.getGeneratedKeys();
				keys.next();
				int subEdgeID = keys.getInt(1); // 新边在表中的 edge_id
				// The method's result is whatever UniEdge.addEdge returns; the insert's own row
				// count is not checked.
				added = new UniEdge().addEdge(subAspectID, subEdgeID, linePuBasp.getComments(), cs);
				cs.commit();
		} catch (SQLException e) {
			try {
				cs.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			
		} finally {
			if (null != cs) {
				cs.close();
				cs = null;
			}
		}

		return added;
	}
	
	/**
	 * 删除某一个点的信息
	 * 
	 * @param linePuBasp
	 * @param tableName
	 * @param subAspectID
	 * @return 是否删除成功
	 */
	public boolean deleteLineInfo(PubAsp linePuBasp, String tableName,
			int subAspectID) {
		boolean deleted = false;
		IConn cs = new Conn();

		String sql = new StringBuilder("delete from ").append(tableName).append(" where parent_uid=? and child_uid=?").toString();
		PreparedStatement ps = null;
		SubHash subHash = new SubHash();
		UniNode uniNode = new UniNode();

		try {
			cs.setAutoCommit(false);
			BigInteger hashInteger = subHash.getHashInteger(subAspectID, cs);
				// 如果存在父节点更新
				if (getCount(linePuBasp.getParentUid(), tableName, cs) == 1) {
					// This is counted before the delete, so 1 means the node appears in only one
					// row of the table. The hash is then subtracted, undoing what addLineInfo
					// added: "10" minus 2 becomes "8".
					BigInteger integer = new BigInteger(uniNode.getAidByUid(linePuBasp.getParentUid(), cs));
					BigInteger resultInteger = integer.subtract(hashInteger);
					uniNode.updateAspectId(resultInteger.toString(), linePuBasp.getParentUid(), cs);
				}
				// 如果存在子节点更新
				if (getCount(linePuBasp.getChildUid(), tableName,cs) == 1) {
					BigInteger integer = new BigInteger(uniNode.getAidByUid(linePuBasp.getChildUid(), cs));
					BigInteger resultInteger = integer.subtract(hashInteger);
					uniNode.updateAspectId(resultInteger.toString(), linePuBasp.getChildUid(), cs);
				}
				// The edge id is looked up while the row with this parent and child is still in
				// the table, ahead of the delete.
				int subEdgeID = repo.getTableIDByParentChild(tableName, linePuBasp.getParentUid(), linePuBasp.getChildUid(), cs);
				ps = cs.prepareStatement(sql);
				ps.setInt(1, linePuBasp.getParentUid());
				ps.setInt(2, linePuBasp.getChildUid());
				ps.executeUpdate();

				// The result comes from UniEdge.deleteEdge, not from the delete statement's row
				// count.
				deleted = new UniEdge().deleteEdge(subAspectID, subEdgeID, cs);
				cs.commit();
		} catch (SQLException e) {
			try {
				cs.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();

		} finally {
			if (null != cs) {
				cs.close();
				cs = null;
			}
		}
		return deleted;

	}

	/**
	 * Counts rows where uid is on either side: rows (5,7) and (3,5) give 2 for uid 5, and a row
	 * with uid on both sides counts once. Runs on the caller's connection and leaves it open,
	 * closing only its own statement and result set. Any exception yields -1, which matches
	 * neither the ==0 nor the ==1 test of the callers, so the node's aspect id is left alone.
	 */
	public int getCount(int uid, String tableName, IConn cs) {
		int count = 0;
		String sql = new StringBuilder("select count(*) from ").append(tableName).append(" where parent_uid=? or child_uid=?").toString();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = cs.prepareStatement(sql);
			ps.setInt(1, uid);
			ps.setInt(2, uid);
			rs = ps.executeQuery();
			while (rs.next()) {
				count = rs.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			count = -1; // 未知，不增删节点的位
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return count;
	}
	
	
	/**
	 * 添加关系
	 * 
	 * @param linePuBasp
	 * @param tableName
	 * @return 是否添加成功
	 */
	public boolean addAsp(PubAsp linePuBasp, String tableName) {
		// A plain insert with no aspect-id change and no UniEdge entry. Returns true when the
		// driver reports at least one row written and false on SQLException.
		boolean added = false;
		IConn cs = new Conn();
		String sql = new StringBuilder("insert into ").append(tableName).append("(parent_uid,child_uid,comments,direction,parent_weight,child_weight) values(?,?,?,?,?,?)").toString();
		PreparedStatement ps = null;
		try {
			ps = cs.prepareStatement(sql);
			ps.setInt(1, linePuBasp.getParentUid());
			ps.setInt(2, linePuBasp.getChildUid());
			ps.setString(3, linePuBasp.getComments());
			ps.setString(4, linePuBasp.getDirection());
			ps.setInt(5, linePuBasp.getParentWeight());
			ps.setInt(6, linePuBasp.getChildWeight());
			added = ps.executeUpdate() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (null != cs) {
				cs.close();
				cs = null;
			}
		}
		return added;

	}
	
	/**
	 * 查看关系是否存在
	 * 
	 * @param linePuBasp
	 * @param tableName
	 * @return 关系是否存在
	 */
	public boolean checkAspExist(PubAsp linePuBasp, String tableName) {
		boolean exists = false;
		IConn cs = new Conn();

		String sql = new StringBuilder("select * from ").append(tableName).append(" where parent_uid=? and child_uid=?").toString();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = cs.prepareStatement(sql);
			ps.setInt(1, linePuBasp.getParentUid());
			ps.setInt(2, linePuBasp.getChildUid());
			rs = ps.executeQuery();
			while (rs.next()) {
				exists = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (null != cs) {
				cs.close();
				cs = null;
			}
		}
		return exists;

	}
	
	
	/***
	 * 删除某一个点的信息
	 * @param linePuBasp
	 * @param tableName
	 * @return 是否删除成功
	 */
	public boolean deleteLineInfo(PubAsp linePuBasp, String tableName) {
		// Removes every row with this parent and child, touching neither aspect ids nor UniEdge.
		// Returns true if at least one row went.
		boolean deleted = false;
		IConn cs = new Conn();

		String sql = new StringBuilder("delete from ").append(tableName).append(" where parent_uid=? and child_uid=?").toString();
		PreparedStatement ps = null;
		try {
			ps = cs.prepareStatement(sql);
			ps.setInt(1, linePuBasp.getParentUid());
			ps.setInt(2, linePuBasp.getChildUid());
			deleted = ps.executeUpdate() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (null != cs) {
				cs.close();
				cs = null;
			}
		}

		return deleted;
	}

	@Override
	public int saveToLocal(IConn cs) throws FieldException {
		return 0;
	}

	@Override
	public int getSubIndex() {
		return 0;
	}

}
