/*
 * Base bitmap mapping that carries a uid, dimension and sequence, and hands out group ids from a
 * counter shared by all instances. The counter is seeded once from the largest gid in
 * ai_bitmap_group. After that it advances in memory, so later calls need no query. The node and
 * deletion methods throw UnsupportedOperationException here and only work in subclasses that
 * override them.
 */
package ai.mapping.bitmap;

import ai.aspect.BaseAspect;
import ai.dao.IConn;
import ai.mapping.BaseMapping;
import ai.vertex.BaseVertex;
import ai.vertex.hybrid.BaseHybrid;
import ai.vertex.set.BaseSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseBitmap extends BaseMapping{
	private int uid;
	private int dimension;
	private int sequence;
	/**
	 * Shared gid counter. The value -1 means not yet seeded, and any value of 0 or below makes the
	 * next call reseed from the database.
	 */
	private static AtomicInteger maxGid = new AtomicInteger(-1);
	public BaseBitmap(){	
	}
	public BaseBitmap(int dimension, int seq, int uid){
		this.dimension = dimension;
		this.sequence = seq;
		this.uid = uid;
	}
	
	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getDimension() {
		return dimension;
	}

	public void setDimension(int dimension) {
		this.dimension = dimension;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
    /**
     * Double-checked seeding: the lock is taken only while the counter is unseeded, and a thread
     * that finds it already seeded inside the lock just increments. If max(gid) is 41, the first
     * call returns 42 and the next returns 43. An empty table gives NULL, which getInt reads as 0,
     * so the first gid is 1.
     */
    public static int getNextAvailableGid(IConn conn) throws SQLException {
        int result = maxGid.get();
        if (result <= 0) {
            synchronized (BaseBitmap.class) {
                if (maxGid.get() <= 0) {
                    String sql = " select max(gid) from ai_bitmap_group ";
                    ResultSet rs = conn.executeQuery(sql);
                    int gid = -1;
                    if (rs.next()) {
                        gid = rs.getInt(1);
                    }
                    result = gid; // 下面的 incrementAndGet 给出 max+1
                    maxGid.set(result);
                } else {
                    return maxGid.incrementAndGet();
                }
            }
        }
        return maxGid.incrementAndGet();
    }

	/**
	 * 以下方法由具体的位图（BitGroup、BitSet）实现
	 */
	public int addNode(BaseBitmap bitmap, IConn conn) {
		throw new UnsupportedOperationException(getClass().getName() + ".addNode");
	}

	public int addNode(BaseBitmap bitmap) {
		throw new UnsupportedOperationException(getClass().getName() + ".addNode");
	}

	public List<BaseHybrid> getHybridNodes(BaseVertex baseVertex, List<BaseAspect> baseAspectList) {
		throw new UnsupportedOperationException(getClass().getName() + ".getHybridNodes");
	}

	public int addNode(BaseSet node, IConn conn) {
		throw new UnsupportedOperationException(getClass().getName() + ".addNode");
	}

	public int addNode(BaseSet node) {
		throw new UnsupportedOperationException(getClass().getName() + ".addNode");
	}

	public int deleteNodeFromSet(int uid, IConn conn) throws SQLException {
		throw new UnsupportedOperationException(getClass().getName() + ".deleteNodeFromSet");
	}

	@Override
	public String toString() {
		return "BaseBitmap [uid=" + uid + ", dimension=" + dimension
				+ ", sequence=" + sequence + "]";
	}
	
}
