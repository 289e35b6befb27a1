/*
 * Abstract base for edge objects that adds a SubIndexInfo slot to UniEdge and provides static
 * helpers. Each helper forwards its arguments unchanged to one EdgeRepository held in a static
 * field, so every subclass and caller shares that repository. Subclasses supply the comments, the
 * description and saveToLocal, which writes the edge through a connection the caller provides.
 */
package ai.edge;

import ai.dao.IConn;
import ai.dao.store.EdgeRepository;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.exception.FieldException;
import ai.index.subindex.SubIndexInfo;
import ai.index.unindex.impl.UniEdge;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 
 * BaseEdge represents all edge object.
 *
 */
public abstract class BaseEdge extends UniEdge {
    
    /**
     * Created once at class load and used by every static method below.
     */
    protected static EdgeRepository repo = new EdgeRepository();
    private SubIndexInfo subIndexInfo;

    public SubIndexInfo getSubIndexInfo() {
        return subIndexInfo;
    }

    public void setSubIndexInfo(SubIndexInfo subIndexInfo) {
        this.subIndexInfo = subIndexInfo;
    }

    @Override
    public abstract String getComments();

    public abstract String getDescription();

    /**
     * Works on the caller's connection, so the caller handles commit or rollback; field problems
     * are reported through FieldException.
     */
    public abstract int saveToLocal(IConn conn) throws FieldException;

    public static int addEdge(String alias, EdgeData edgeData) throws IOException {
        return repo.addEdge(alias, edgeData);
    }
    
    public static int updateEdge(int eid, EdgeData edgeData) throws IOException {
        return repo.updateEdge(eid, edgeData);
    }
    
    public static EdgeData getEdge(int eid) {
        return repo.getEdge(eid);
    }
    
    public static int deleteEdge(int eid) {
        return repo.deleteEdge(eid);
    }

    public static int deleteEdge(String pid, String cid, String aspid) {
        return repo.deleteEdge(pid, cid, aspid);
    }

    public static boolean updateParentUID(String table, int oldUID, int newUID) {
        return repo.updateParentUID(table, oldUID, newUID);
    }

    public static boolean updateChildUID(String table, int oldUID, int newUID) {
        return repo.updateChildUID(table, oldUID, newUID);
    }

    public static int[] getWeightByUID(int parent_uid, int child_uid, String table) {
        return repo.getWeightByUID(parent_uid, child_uid, table);
    }

    /**
     * Delegates to getDirectWeightByTable, keyed by a pair of integers, with each value holding an
     * EdgeDirection between two integers.
     */
    public static Map<Pair<Integer, Integer>, Triple<Integer, EdgeDirection, Integer>> getWeightByTable(int subID, String table) {
        return repo.getDirectWeightByTable(subID, table);
    }
}
