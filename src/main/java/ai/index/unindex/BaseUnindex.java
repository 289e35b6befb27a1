/*
 * Holds the identity fields shared by universal index entries (universal id, subject table index,
 * id within that table, comments, alias) and hands out new universal ids from one static counter.
 * The counter is seeded lazily from the largest index that UniNode, UniEdge and UniDict report,
 * then advanced atomically. Raising queued above zero forces a reseed on the next request.
 * Equality and hashing use uid only.
 */
package ai.index.unindex;

import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.unindex.impl.UniDict;
import ai.index.unindex.impl.UniEdge;
import ai.index.unindex.impl.UniNode;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseUnindex extends BaseIndex implements IUniIndex {

    protected int uid;                  // universal id

    protected int sub_table_index;             // which subject table

    protected int sub_id_in_table;          // the id within that

    protected String comments;

    /**
     * Kept apart from the other fields and returned by neither setter; setAlias returns nothing.
     */
    private String alias;

    /**
     * 低锁化。
     */
    private static AtomicInteger maxUid = new AtomicInteger(-1);

    /**
     * 当maxUid落后于实际的最大uid时，需要重新计算。
     * queued大于0时触发重新计算。
     */
    public static int queued = 0;

    public int getUid() {
        return uid;
    }

    /**
     * Returns the value just stored so a caller can assign and use it in one expression; the other
     * int and String setters do the same.
     */
    public int setUid(int uid) {
        this.uid = uid;
        return uid;
    }

    public int getSubIndex() {
        return sub_table_index;
    }

    public int setSubIndex(int sub_table_index) {
        this.sub_table_index = sub_table_index;
        return sub_table_index;
    }

    public int getSubId() {
        return this.sub_id_in_table;
    }

    public int setSubId(int sub_id_in_table) {
        this.sub_id_in_table = sub_id_in_table;
        return sub_id_in_table;
    }

    public String getComments() {
        return comments;
    }

    public String setComments(String comments) {
        this.comments = comments;
        return comments;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }


    /**
     * 每次额外加 1
     */
    public static int getNextAvailableUid() {

        // The counter starts at -1, so the first call in a process always takes the reseed path.
        int result = maxUid.get();

        if (result <= 0 || queued > 0) {

            // The class lock lets only one thread query the three stores while the fast path stays
            // lock-free.
            synchronized (BaseUnindex.class) {

                // double check: another thread may have recalculated meanwhile
                if (maxUid.get() <= 0 || queued > 0) {

                    // A new instance is built only to reach its getMaxIndex.
                    int nid = new UniNode().getMaxIndex();

                    int eid = new UniEdge().getMaxIndex();

                    int did = new UniDict().getMaxIndex();

                    // The highest id across all three stores becomes the base; with nid 40, eid 57
                    // and did 12 the base is 57 and this call returns 58.
                    result = Math.max(nid, Math.max(eid, did));

                    maxUid.set(result);

                    // Cleared only after the new base is stored, so later callers take the fast
                    // path.
                    queued = 0;
                }
            }
        }
        // incrementAndGet makes concurrent callers receive distinct ids once the counter is
        // seeded.
        return maxUid.incrementAndGet();
    }


    /**
     * Same seeding rule as the method above, but the three store lookups run through the supplied
     * connection.
     */
    public static int getNextAvailableUid(IConn conn) {

        if (maxUid.get() <= 0 || queued > 0) {
            synchronized (BaseUnindex.class) {

                // double check
                if (maxUid.get() <= 0 || queued > 0) {

                    int nid = new UniNode().getMaxIndex(conn);

                    int eid = new UniEdge().getMaxIndex(conn);

                    int did = new UniDict().getMaxIndex(conn);

                    int result = Math.max(nid, Math.max(eid, did));

                    maxUid.set(result);

                    queued = 0;
                } else {
                    // Another thread reseeded while this one waited for the lock, so the current
                    // counter is advanced without querying again.
                    return maxUid.incrementAndGet();
                }
            }
        }
        return maxUid.incrementAndGet();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only uid feeds the hash, matching equals.
        result = prime * result + uid;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so instances of different subclasses are never equal even when
        // their uid values match.
        if (getClass() != obj.getClass())
            return false;
        BaseUnindex other = (BaseUnindex) obj;
        if (uid != other.uid)
            return false;
        return true;
    }
}
