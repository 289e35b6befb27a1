package ai.dao.store;

import ai.aspect.BaseAspect;
import ai.aspect.impl.DefaultAspectImpl;
import ai.core.AiGlobalCore;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.edge.BaseEdge;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.edge.impl.EdgeNeighbour;
import ai.exception.ServiceErrorCode;
import ai.index.BaseIndex;
import ai.index.subindex.SubIndexInfo;
import ai.index.subindex.impl.SubAspect;
import ai.index.subindex.impl.SubHash;
import ai.index.unindex.BaseUnindex;
import ai.index.unindex.UniIndexInfo;
import ai.index.unindex.impl.UniEdge;
import ai.index.unindex.impl.UniNode;
import ai.vertex.BaseVertex;
import ai.vertex.node.BaseNode;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Data Access Layer
 * <p>Operation that applies to edge, such as create, delete, update, query.</p>
 */
public class EdgeRepository {
  /**
   * Each edge is stored twice: as a row in its aspect table, with a local edge_id, and as a row in
   * this uni index table, which maps a global eid to the sub table index and the id in that table.
   * The methods below keep the two rows in step.
   */
  private static final String Index_Table_Name = "ai_unindex_edge";
  private static final String Subindex_Table_Name = "ai_subindex_aspect";

  private static boolean _DEBUG_1 = false;
  private static boolean _DEBUG_2 = false;
  private static boolean _DEBUG_3 = false;
  private static boolean _DEBUG_4 = false;
  private static boolean _DEBUG_5 = false;

  static {
    if(AiGlobalCore._DEBUG_LEVEL >= 5){
      _DEBUG_5 = true;
    }
    if(AiGlobalCore._DEBUG_LEVEL >= 4){
      _DEBUG_4 = true;
    }
    if(AiGlobalCore._DEBUG_LEVEL >= 3){
      _DEBUG_3 = true;
    }
    if(AiGlobalCore._DEBUG_LEVEL >= 2){
      _DEBUG_2 = true;
    }
    if(AiGlobalCore._DEBUG_LEVEL >= 1){
      _DEBUG_1 = true;
    }
  }

  /**
   * This is only the initial capacity handed to WeakHashMap. It does not bound the cache size.
   */
  private static final int _CACHE_SIZE = 40960;

  /**
   * A plain WeakHashMap, so every access is wrapped in synchronized(baseEdgeCache). Keys are (id
   * in aspect table, sub id) pairs. Nothing else holds those pairs, so entries can vanish at any
   * garbage collection and callers must always be able to rebuild the edge.
   */
  private static Map<Pair<Integer, Integer>, BaseEdge> baseEdgeCache = new WeakHashMap<>();
  /**
   * Keyed by node uid. Entries are dropped in addAspectsOfNode, removeAspectsOfNode, updateEdge
   * and the weight increments, and the whole map is cleared in moveEdges. Any write that changes a
   * node's edges must drop that node here too.
   */
  private static Map<Integer, Map<Integer, Collection<EdgeData>>> adjacencyCache = Collections.synchronizedMap(new WeakHashMap<>(_CACHE_SIZE));
  /**
   * Filled only by getSubIndexInfo(int). Entries are never refreshed in this class, so a change to
   * a sub index row is not seen while its entry survives.
   */
  private static Map<Integer, SubIndexInfo> subInfoCache = Collections.synchronizedMap(new WeakHashMap<>());

  private NodeRepository nodeRepo = new NodeRepository();

  private static final int EDGE_PARENT_UID = 0;
  private static final int EDGE_CHILD_UID = 1;

  /**
   * Runs as a single transaction. The result is the new or existing eid, a negative code from
   * insertEdge, or -7 after an SQL failure. An unknown alias or missing node throws
   * IllegalArgumentException, and the connection is still closed.
   */
  public int addEdge(String alias, EdgeData edgeData) throws java.io.IOException {
    // -7 is what the caller gets after an SQLException. containsEdge uses -1 to mean "no such
    // edge".
    int uid = -7;
    int edge_id = -1;
    String comments = null;

    IConn conn = new Conn();
    try {
      conn.setAutoCommit(false);
      //get aspect info
      SubIndexInfo subindexInfo = getSubIndexInfo(alias, conn);
      if (subindexInfo == null) {
        conn.rollback();
        throw new IllegalArgumentException("Invalid alias");
      }

      // Only the exact (parent, child) order is matched, so the reversed pair counts as a
      // different edge. When a match is found nothing has been written yet, and the existing uid
      // is returned without a commit.
      if ((uid = containsEdge(edgeData.getParentId(), edgeData.getChildId(), subindexInfo, conn))
          != -1) {
        if (_DEBUG_5)
          System.out.println(
              String.format("[DEBUG-5] @addEdge: Found existing edge between %d and %d in sub index %d",
                  edgeData.getParentId(), edgeData.getChildId(), subindexInfo.getSubID()));
        return uid;
      }

      //get node name to build comments
      BaseVertex parent = nodeRepo.getVertex(edgeData.getParentId());
      BaseVertex child = nodeRepo.getVertex(edgeData.getChildId());
      if (parent == null || child == null) {
        conn.rollback();
        throw new IllegalArgumentException("Invalid nodes");
      }
      comments = parent.getName() + edgeData.getDirection() + child.getName();
      edgeData.set("comments", comments);

      //add aspect of nodes
      addAspectsOfNode(edgeData.getParentId(), subindexInfo.getSubID(), subindexInfo.getTableName(),
          conn);
      addAspectsOfNode(edgeData.getChildId(), subindexInfo.getSubID(), subindexInfo.getTableName(),
          conn);

      //get column names so we can build the insert statement
      Map<String, Integer> attrAndTypes = getColumnNamesAndTypes(subindexInfo.getTableName(), conn);
      // direction, parent_uid and child_uid are bound by insertEdge itself. edge_id is left to the
      // table's generated key.
      stripAttr(attrAndTypes);

      //persist
      edge_id = insertEdge(subindexInfo.getTableName(), attrAndTypes, edgeData, conn);
      if (_DEBUG_5)
        System.out.println(String.format("[DEBUG-5] @addEdge: Inserted records to sub aspect %d, with id in table: %d", subindexInfo.getSubID(), edge_id));
      // A negative id is an error code from insertEdge. The rollback also undoes the aspect
      // updates made above on this connection.
      if (edge_id < 0) {
        //rollback, return directly
        conn.rollback();
        return edge_id;
      }

      //add to uni index
      uid = BaseUnindex.getNextAvailableUid(conn);
      insertToUniIndex(uid, subindexInfo.getSubID(), edge_id, comments, conn);
      if (_DEBUG_5)
        System.out.println(String.format("[DEBUG-5] @addEdge: Inserted edge to unindex, with eid: %d", uid));
      conn.commit();

    } catch (SQLException e) {
      e.printStackTrace();
      uid = -7;
      try {
        conn.rollback();
      } catch (SQLException e1) {
        System.err.println("Failed to rollback");
        e1.printStackTrace();
      }
    } finally {
      conn.close();
    }
    return uid;
  }

  /**
   * Each edge is added in its own transaction. The list follows the input order and keeps failure
   * codes in place rather than stopping at the first failure.
   */
  public List<Integer> addEdges(String dataset, Iterable<EdgeData> edges) throws IOException {
    List<Integer> uids = new LinkedList<>();
    for(EdgeData ed : edges){
      int status = this.addEdge(dataset, ed);
      uids.add(status);
    }
    return uids;
  }

  /**
   * @param alias
   * @param edgeData
   * @param parentAmount
   * @param childAmount
   * @return Pair with:
   * Left: the 'uid' of the new or modified edge, or -1 if the operation has failed
   * Right: Whether the operation has been performed, with true for added an edge, and false for
   * modifying existing one.
   * @throws IOException
   */
  public Pair<Integer, Boolean> addOrIncrementEdge(String alias, EdgeData edgeData, int parentAmount, int childAmount
                                                   ) throws IOException {
    int parent = edgeData.getParentId(), child = edgeData.getChildId();
    Set<Integer> neighbors = new SubAspect().getAssociatedNeighborsById(parent);

    int resultUID = -1;
    boolean added = true;
    if (neighbors.contains(child)) {
      resultUID = incrementEdgeBetween(alias, parent, child, parentAmount, childAmount);
      added = resultUID == -1;
    }
    if (resultUID == -1) {
      resultUID = addEdge(alias, edgeData);
    }
    return new ImmutablePair<>(resultUID, added);
  }

  /**
   * Increment an existing edge by specified amount
   * @param eid edge id
   * @param parentAmount increment in parent_weight
   * @param childAmount increment in child_weight
   */
  public void incrementEdgeWeight(int eid, int parentAmount, int childAmount) throws IOException {
    try (IConn conn = new Conn()) {
      incrementEdgeDelegate(eid, parentAmount, childAmount, conn);
    } catch (SQLException e) {
      throw new IOException(e);
    }
  }

  /**
   * Increment multiple edges using the same connection.
   * Note that this call will succeed only if all increments has been done, rollback otherwise.
   * @param weights a map from uids to Pair(parent_increment, child_increment)
   */
  public void incrementEdgeWeights(Map<Integer, Pair<Integer, Integer>> weights) throws IOException {
    IConn conn = new Conn();
    try {
      conn.setAutoCommit(false);
      for(Map.Entry<Integer, Pair<Integer, Integer>> entry: weights.entrySet()){
        incrementEdgeDelegate(entry.getKey(), entry.getValue().getLeft(), entry.getValue().getRight(),
            conn);
      }
      conn.commit();
    } catch (SQLException e) {
      try {
        conn.rollback();
      } catch (SQLException e1){
        throw new IOException(e1);
      }
      throw new IOException(e);
    } finally {
      conn.close();
    }
  }

  public int updateEdge(int eid, EdgeData edgeData) throws java.io.IOException {
    PreparedStatement ps = null;
    String parentNodeName = null, childNodeName = null;
    String comments = null;
    String sql = null;
    String tableName = null;

    IConn conn = new Conn();
    try {
      conn.setAutoCommit(false);
      //get aspect info
      UniIndexInfo uniIndexInfo = getUniIndexInfo(eid, conn);
      if (uniIndexInfo == null) {
        conn.rollback();
        return ServiceErrorCode.TARGET_NOT_FOUND;
      }

      SubIndexInfo subInfo = getSubIndexInfo(uniIndexInfo.getSub_id(), conn);
      if (subInfo == null) {
        return ServiceErrorCode.ALIAS_DOES_NOT_EXIST;
      }

      tableName = subInfo.getTableName();
      // 端点变化时，把切面位从旧端点移到新端点
      List<Integer> oldEnds = Arrays.asList(getParentID(uniIndexInfo.getIDInTable(), tableName, conn),
          getChildID(uniIndexInfo.getIDInTable(), tableName, conn));
      List<Integer> newEnds = Arrays.asList(edgeData.getParentId(), edgeData.getChildId());
      // Both loops run before the UPDATE below. removeAspectsOfNode only subtracts while the edge
      // still points at the old node (count 1), and addAspectsOfNode only adds while the new node
      // has no row yet (count 0). An endpoint that appears in both lists keeps its aspect value
      // untouched.
      for (int nid : oldEnds) {
        adjacencyCache.remove(nid);
        if (!newEnds.contains(nid))
          removeAspectsOfNode(nid, subInfo.getSubID(), tableName, conn);
      }
      for (int nid : newEnds) {
        if (!oldEnds.contains(nid))
          addAspectsOfNode(nid, subInfo.getSubID(), tableName, conn);
      }
      parentNodeName = BaseNode.getNode(edgeData.getParentId()).getName();
      childNodeName = BaseNode.getNode(edgeData.getChildId()).getName();

      comments = parentNodeName + edgeData.getDirection() + childNodeName;
      edgeData.set("comments", comments);

      //The column_name-type map
      Map<String, Integer> attrAndTypes = getColumnNamesAndTypes(tableName, conn);
      stripAttr(attrAndTypes);
      //Update attr
      StringBuilder sb = new StringBuilder();
      //the first three parameters are parent_uid, child_uid and direction
      sb.append("parent_uid=?,child_uid=?,direction=?,");
      List<Object> valueList = new LinkedList<>();
      // Columns with no value in edgeData are left out of the SET clause, so this method cannot
      // clear a column to NULL.
      for(Map.Entry<String, Integer> e : attrAndTypes.entrySet()) {
        if (edgeData.get(e.getKey(), Object.class) == null)
          continue; // 不改动EdgeData中没有的列
        //e.g. "parent_uid=?,child_uid=?,direction=?,type=?,node_a_name=?"
        sb.append("`").append(e.getKey()).append("`=?,");
        valueList.add(edgeData.get(e.getKey(), Object.class));
      }
      // The fixed prefix ends with a comma, so there is always a trailing comma to drop, even when
      // no extra column is set.
      sb.deleteCharAt(sb.length() - 1);
      sql = new StringBuilder("UPDATE ").append(tableName)
          .append(" SET ").append(sb.toString()).append(" WHERE edge_id = ? ").toString();

      ps = conn.prepareStatement(sql);
      ps.setInt(1, edgeData.getParentId());
      ps.setInt(2, edgeData.getChildId());
      ps.setString(3, edgeData.getDirection() + "");
      //the remaining attributes start from 4
      for(int i = 0 ; i < valueList.size() ; i++){
        // Extra values start at parameter 4 and edge_id comes right after them. For example, two
        // extra columns use parameters 4 and 5, and edge_id goes to 6.
        ps.setObject(i + 4, valueList.get(i));
      }
      ps.setInt(valueList.size() + 4, uniIndexInfo.getIDInTable());
      ps.executeUpdate();
      // The key must match initEdgeClass: (edge_id in the table, sub id).
      synchronized (baseEdgeCache) {
        baseEdgeCache.remove(new ImmutablePair<>(uniIndexInfo.getIDInTable(), subInfo.getSubID()));
      }

      //update comments
      setComment(eid, comments, conn);
      conn.commit();
      return eid;
    }catch (SQLException e){
      e.printStackTrace();
      try {
        conn.rollback();
      } catch (SQLException e1) {
        System.err.println("Failed to rollback");
        e1.printStackTrace();
      }
    }finally {
      BaseIndex.closeConnection(ps, conn);
    }
    return -1;
  }

  /**
   * Only edges built as BaseAspect are converted; any other BaseEdge gives null. The result
   * carries comments, desc and both weights, but no edge_id.
   */
  public EdgeData getEdge(int eid) {
    BaseEdge edge = findEdgeByEid(eid);
    if (edge != null && edge instanceof BaseAspect) {
      BaseAspect aspect = (BaseAspect) edge;
      EdgeData result = new EdgeData();
      result.setUID(edge.getUid());
      result.setParentId(aspect.getParentUid());
      result.setChildId(aspect.getChildUid());
      result.setDirection(EdgeDirection.parseString(aspect.getDirection()));
      result.setSubIndexInfo(aspect.getSubIndexInfo());

      result.set("comments", aspect.getComments());
      result.set("desc", aspect.getDesc());
      result.set("parent_weight", aspect.getParentWeight());
      result.set("child_weight", aspect.getChildWeight());

      return result;
    }
    return null;
  }

  /**
   * The returned object may be the shared instance from baseEdgeCache, so setUid changes it for
   * every holder.
   */
  public BaseEdge findEdgeByEid(int eid) {
    IConn conn = new Conn();
    BaseEdge result = null;
    try {
      result = getEdge(eid, conn);
      if (result != null) {
        result.setUid(eid);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }finally {
      conn.close();
    }
    return result;
  }

  public int deleteEdge(int eid) {
    int result = -1;
    IConn conn = new Conn();
    try {
      conn.setAutoCommit(false);
      result = deleteEdgeDelegate(eid, conn);
      conn.commit();
    } catch (SQLException e) {
      e.printStackTrace();
      try {
        conn.rollback();
      } catch (SQLException e1) {
        System.err.println("Failed to rollback");
        e1.printStackTrace();
      }
    } finally {
      conn.close();
    }
    return result;
  }

  /**
   * The caller owns the transaction. The sub table row, together with its aspect values, goes
   * first, and the uni index row second. The result is TARGET_NOT_FOUND, ALIAS_DOES_NOT_EXIST or
   * DELETE_SUCCESS.
   */
  public int deleteEdgeDelegate(int eid, IConn conn) throws SQLException {
    //get aspect info
    UniIndexInfo uniInfo = getUniIndexInfo(eid, conn);
    if (uniInfo == null) {
      return ServiceErrorCode.TARGET_NOT_FOUND;
    }

    SubIndexInfo subInfo = getSubIndexInfo(uniInfo.getSub_id(), conn);
    if (subInfo == null) {
      return ServiceErrorCode.ALIAS_DOES_NOT_EXIST;
    }

    //delete from sub table
    deleteEdgeFromAspect(subInfo.getSubID(), subInfo.getTableName(), uniInfo.getIDInTable(), conn);

    //delete from uni index
    String sql = "delete from " + Index_Table_Name + " where eid=?";
    PreparedStatement ps = conn.prepareStatement(sql);
    ps.setInt(1, eid);
    ps.executeUpdate();
    BaseIndex.closeConnection(ps);
    return ServiceErrorCode.DELETE_SUCCESS;
  }

  /**
   * aspid must parse as an int, or NumberFormatException escapes. The lookup uses this connection,
   * but the delete itself runs in deleteEdge(int) on its own connection and transaction.
   */
  public int deleteEdge(String pid, String cid, String aspid) {
    int result = -1;
    IConn conn = new Conn();
    try {
      String tableName = SubAspect.getTableName(Integer.parseInt(aspid));
      int subEdgeID = getSubEdgeID(pid, cid, tableName, conn);

      int eid = new UniEdge().getEid(
          Integer.parseInt(aspid), subEdgeID);

      result = deleteEdge(eid);
    } finally {
      conn.close();
    }
    return result;
  }

  /**
   * Move edges to other aspects.
   * Each edge is removed from its current aspect table and inserted into the target one
   * with the copied data, and its uni index entry is updated accordingly.
   * All moves are committed together, or rolled back on SQL errors.
   * @param targets map from uid of edge to alias of target aspect
   * @throws IOException - thrown when SQL errors occur
   */
  public void migrateEdge(Map<Integer, String> targets) throws IOException {
    // Holding the class lock means migrations within this JVM run one at a time.
    synchronized (EdgeRepository.class) {
      IConn conn = new Conn();
      try {
        conn.setAutoCommit(false);
        for(Map.Entry<Integer, String> e : targets.entrySet()){
          migrateSingleEdge(e.getKey(), e.getValue(), conn);
        }
        conn.commit();
      } catch (SQLException e) {
        try {
          conn.rollback();
        } catch (java.sql.SQLException e1) {
          throw new IOException(e1);
        }
        throw new IOException(e);
      } finally {
        conn.close();
      }
    }
  }

  /*
   * find edges in all sub index tables which contains a certain node
   */
  public Collection<BaseEdge> edgesRelating(int uid) {
    UniNode uniNode = new UniNode();
    List<BaseEdge> result = new ArrayList<>();
    try (IConn conn = new Conn()) {
      // get sub ids where the node appears
      List<Integer> subIDs = uniNode.getSubIDs(uid, conn);

      // get sub indexes
      for (int id : subIDs) {
        SubIndexInfo subInfo = getSubIndexInfo(id, conn);
        Collection<Integer> idsInTable = getIdsInTableByNid(uid, subInfo.getTableName(), conn);
        for (int idInTable : idsInTable) {
          BaseEdge edge = initEdgeClass(idInTable, subInfo, conn);
          int edgeUid = getEdgeBySubID(id, idInTable, conn);
          edge.setUid(edgeUid);
          result.add(edge);
        }
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * The cached map itself is returned and shared, so callers must not modify it. Nodes with no
   * edges are never cached and hit the database on every call. Keys are sub ids and values hold
   * EdgeData with the uid and sub index info set.
   */
  public Map<Integer, Collection<EdgeData>> edgeDataRelatingDetails(int uid) {
    Map<Integer, Collection<EdgeData>> cached = adjacencyCache.get(uid);
    if (cached != null)
      return cached;
    cached = new ConcurrentHashMap<>();
    UniNode uniNode = new UniNode();
    try (IConn conn = new Conn()) {
      // get sub ids where the node appears
      List<Integer> subIDs = uniNode.getSubIDs(uid, conn);

      // get sub indexes
      for (int id : subIDs) {
        SubIndexInfo subInfo = getSubIndexInfo(id, conn);
        Collection<EdgeData> data = getEdgeDataByNid(uid, subInfo.getTableName(), conn);
        List<EdgeData> eids = new ArrayList<>();
        for (EdgeData ed : data) {
          int edgeUid = getEdgeBySubID(id, ed.get("edge_id", Integer.class), conn);
          ed.setUID(edgeUid);
          ed.setSubIndexInfo(subInfo);
          eids.add(ed);
        }
        if (eids != null && eids.size() > 0)
          cached.put(id, eids);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    if (cached != null && cached.size() > 0) {
      adjacencyCache.put(uid, cached);
    }
    return cached;
  }

  /*
  *Basic Function
  *get and return the edge neighbour by the given list of uid(most likely it's all nodes in cluster)
   */
  public List<EdgeNeighbour> getEdgeNeighbour(List<Integer> uidList,String aspectTable,boolean recursiveFlag){
    List<EdgeNeighbour> result = new ArrayList<>();
    IConn conn = new Conn();
    try {
      for (Integer uid : uidList) {
        result.addAll(getEdgeNeighbour(uid, aspectTable, recursiveFlag, conn));
      }
    }catch (SQLException e){
      e.printStackTrace();
    }finally {
      conn.close();
    }
    return result;
  }

  /**
   * With recursiveFlag, the result holds up to two entries: nodes reachable by following edges out
   * of uid, and nodes from which uid is reachable. Each entry lists uid first. Without it, there
   * is one entry holding only the direct neighbours in both directions, and duplicates are
   * possible.
   */
  public List<EdgeNeighbour> getEdgeNeighbour(int uid,String aspectTable,boolean recursiveFlag,IConn conn) throws SQLException{
    List<EdgeNeighbour> result = new ArrayList<>();
    //For neibourLisSet, the first item is always the uid itself.
    //If only one item in the set, then this node has no associated node.
    if(recursiveFlag){
      //Note That even for recursive version the outputs are two,one for fromUid and another for toUid.
      //Though it may looks a bit awkward
      //From UID
      List<Integer> neighbourList = new ArrayList<>();
      neighbourList.add(uid);
      List<Integer> tmpList = getNeighbourFromUid(uid,aspectTable,conn);
      neighbourList.addAll(tmpList);
      // For example, with parent-to-child edges 1→2, 2→3 and 3→1, starting from 1 the frontier is
      // [2], then [3], then [1]. Node 1 is already listed, so it is removed and the loop ends with
      // [1,2,3].
      while (tmpList.size() > 0){
        List<Integer> tmpNeibourList = new ArrayList<>();
        for(int tmpUid : tmpList){
          tmpNeibourList.addAll(getNeighbourFromUid(tmpUid,aspectTable,conn));
        }
        tmpNeibourList.removeAll(neighbourList); // 每个节点只展开一次
        neighbourList.addAll(tmpNeibourList);
        tmpList = tmpNeibourList;
      }
      //this node has associated edge in this aspect list.
      if(neighbourList.size() > 1){
        result.add(new EdgeNeighbour(uid,neighbourList));
      }

      //To UID
      List<Integer> neighbourList2 = new ArrayList<>();
      neighbourList2.add(uid);
      List<Integer> tmpList2 = getNeighbourToUid(uid,aspectTable,conn);
      neighbourList2.addAll(tmpList2);
      while (tmpList2.size() > 0){
        List<Integer> tmpNeibourList2 = new ArrayList<>();
        for(int tmpUid : tmpList2){
          tmpNeibourList2.addAll(getNeighbourToUid(tmpUid,aspectTable,conn));
        }
        tmpNeibourList2.removeAll(neighbourList2); // 每个节点只展开一次
        neighbourList2.addAll(tmpNeibourList2);
        tmpList2 = tmpNeibourList2;
      }
      //this node has associated edge in this aspect list.
      if(neighbourList2.size() > 1){
        result.add(new EdgeNeighbour(uid,neighbourList2));
      }
    }else {
      List<Integer> neighbourList = new ArrayList<>();
      neighbourList.add(uid);
      neighbourList.addAll(getNeighbourFromUid(uid,aspectTable,conn));
      neighbourList.addAll(getNeighbourToUid(uid,aspectTable,conn));
      //this node has associated edge in this aspect list.
      if(neighbourList.size() > 1){
        result.add(new EdgeNeighbour(uid,neighbourList));
      }
    }
    return result;
  }

  /**
   * Follows each edge in its stated direction away from uid. Edges with any direction other than
   * these two are not followed.
   */
  public List<Integer> getNeighbourFromUid(int uid,String aspectTable,IConn conn) throws SQLException{
    List<Integer> result = new ArrayList<>();
    //UID as parent node
    Collection<EdgeData> edgeList = getEdgeDataByNid(uid,aspectTable,EDGE_PARENT_UID,EdgeDirection.PARENT_TO_CHILD,conn);
    for (EdgeData edgeData : edgeList){
      result.add(edgeData.getChildId());
    }

    //UID as child node
    edgeList = getEdgeDataByNid(uid,aspectTable,EDGE_CHILD_UID,EdgeDirection.CHILD_TO_PARENT,conn);
    for (EdgeData edgeData : edgeList){
      result.add(edgeData.getParentId());
    }
    return result;
  }

  /**
   * The reverse of getNeighbourFromUid: returns the nodes whose edges point at uid.
   */
  public List<Integer> getNeighbourToUid(int uid,String aspectTable,IConn conn) throws SQLException{
    List<Integer> result = new ArrayList<>();
    //UID as parent node
    Collection<EdgeData> edgeList = getEdgeDataByNid(uid,aspectTable,EDGE_PARENT_UID,EdgeDirection.CHILD_TO_PARENT,conn);
    for (EdgeData edgeData : edgeList){
      result.add(edgeData.getChildId());
    }

    //UID as child node
    edgeList = getEdgeDataByNid(uid,aspectTable,EDGE_CHILD_UID,EdgeDirection.PARENT_TO_CHILD,conn);
    for (EdgeData edgeData : edgeList){
      result.add(edgeData.getParentId());
    }
    return result;
  }

  public boolean updateParentUID(String table, int oldUID, int newUID) {
    boolean flag = false;
    PreparedStatement ps = null;
    String sql = new StringBuilder("update ").append(table).
        append(" set parent_uid = ? where parent_uid = ?").toString();
    IConn conn = new Conn();
    try {
      ps = conn.prepareStatement(sql);
      ps.setInt(1, newUID);
      ps.setInt(2, oldUID);
      flag = moveEdges(ps, table, newUID, conn);
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      BaseIndex.closeConnection(ps, conn);
    }
    return flag;
  }

  public boolean updateChildUID(String table, int oldUID, int newUID) {
    boolean flag = false;
    IConn conn = new Conn();
    PreparedStatement ps = null;
    String sql = new StringBuilder("update ").append(table).
        append(" set child_uid = ? where child_uid = ?").toString();
    try {
      ps = conn.prepareStatement(sql);
      ps.setInt(1, newUID);
      ps.setInt(2, oldUID);
      flag = moveEdges(ps, table, newUID, conn);
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      BaseIndex.closeConnection(ps, conn);
    }
    return flag;
  }


  /**
   * 执行把边交给newUID的更新；有边移动时newUID得到该切面的位，否则回滚
   */
  private boolean moveEdges(PreparedStatement ps, String table, int newUID, IConn conn) throws SQLException {
    conn.setAutoCommit(false);
    addAspectsOfNode(newUID, SubAspect.getSubIndex(table, conn), table, conn);
    boolean moved = ps.executeUpdate() > 0;
    if (moved)
      conn.commit();
    else
      conn.rollback();
    adjacencyCache.clear(); // 被移动的边的另一端不在手边
    return moved;
  }

  /**
   * get parent_uid, child_uid, direction and the parent weight and child weight of every edge in table
   *
   * @param subID
   * @param table
   * @return map from (parent_uid, child_uid) to (parent_weight, direction, child_weight)
   */
  public Map<Pair<Integer, Integer>, Triple<Integer, EdgeDirection, Integer>> getDirectWeightByTable(
      int subID, String table) {

    IConn conn = new Conn();

    String sql = new StringBuilder("select parent_weight, child_weight, parent_uid, child_uid, direction from ")
        .append(table).toString();
    PreparedStatement ps = null;
    ResultSet rs = null;

    Map<Pair<Integer, Integer>, Triple<Integer, EdgeDirection, Integer>> weightMap = new HashMap<>();
    try {
      ps = conn.prepareStatement(sql);
      rs = ps.executeQuery();
      while (rs.next()) {
        EdgeDirection dir = EdgeDirection.parseString(rs.getString(5));
        Triple<Integer, EdgeDirection, Integer> triple = new ImmutableTriple<>(rs.getInt(1), dir,
            rs.getInt(2));
        int parent_uid = rs.getInt(3);
        int child_uid = rs.getInt(4);
        weightMap.put(new ImmutablePair<>(parent_uid, child_uid), triple);
      }

    } catch (SQLException e) {
      System.out.println("SQLException: " + table);
      e.printStackTrace();
    } finally {
      try {
        BaseIndex.closeConnection(rs, ps, conn);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return weightMap;
  }

  /**
   * get parent_uid, child_uid and the parent weight and child weight of every edge in table
   *
   * @param subID
   * @param table
   * @return map from (parent_uid, child_uid) to (parent_weight, child_weight)
   */
  public Map<Pair<Integer, Integer>, Pair<Integer, Integer>> getWeightByTable(int subID,
      String table) {
    IConn conn = new Conn();

    String sql = new StringBuilder("select parent_weight, child_weight, parent_uid, child_uid from ")
        .append(table).toString();
    PreparedStatement ps = null;
    ResultSet rs = null;

    Map<Pair<Integer, Integer>, Pair<Integer, Integer>> weightMap = new HashMap<>();
    try {
      ps = conn.prepareStatement(sql);
      rs = ps.executeQuery();
      while (rs.next()) {
        Pair<Integer, Integer> weight = new ImmutablePair<>(rs.getInt(1), rs.getInt(2));
        int parent_uid = rs.getInt(3);
        int child_uid = rs.getInt(4);
        weightMap.put(new ImmutablePair<>(parent_uid, child_uid), weight);
      }

    } catch (SQLException e) {
      System.out.println("SQLException: " + table);
      e.printStackTrace();
    } finally {
      try {
        BaseIndex.closeConnection(rs, ps, conn);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return weightMap;
  }

  /**
   * Returns null when no row matches. If several rows match, the last one read wins.
   */
  public int[] getWeightByUID(int parent_uid, int child_uid, String table) {
    String sql = new StringBuilder("select parent_weight, child_weight from ").append(table)
        .append(" where parent_uid=? and child_uid=?").toString();
    IConn conn = new Conn();
    PreparedStatement ps = null;
    ResultSet rs = null;
    int[] weight = null;
    try {
      ps = conn.prepareStatement(sql);
      ps.setInt(1, parent_uid);
      ps.setInt(2, child_uid);
      rs = ps.executeQuery();
      while (rs.next()) {
        weight = new int[2];
        weight[0] = rs.getInt(1);
        weight[1] = rs.getInt(2);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      BaseIndex.closeConnection(rs, ps, conn);
    }
    return weight;
  }

  /**
   * UNION already removes duplicates. With size > 0 the page uses LIMIT begin,size; there is no
   * ORDER BY, so the database decides which ids a page holds. A size of 0 or less returns all ids.
   */
  public Set<Integer> findNodesByAspect(String table, int begin, int size) {
    HashSet<Integer> uidSet = new HashSet<>();
    StringBuilder sb = new StringBuilder();
    IConn conn = new Conn();
    String sqlInner = new StringBuilder("select distinct parent_uid from ").append(table)
        .append(" union select child_uid from ").append(table).toString();
    if (size > 0) {
      sb.append("select * from (").append(sqlInner).append(") a limit ").append(begin).append(",")
          .append(size);
    } else {
      sb.append(sqlInner);
    }
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(sb.toString());
      rs = ps.executeQuery();
      while (rs.next()) {
        int uid = rs.getInt(1);
        uidSet.add(uid);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      BaseIndex.closeConnection(rs, ps, conn);
    }
    return uidSet;
  }

  /**
   * An unknown alias leaves sub_id at 0, and the second query then runs with 0.
   */
  public Collection<Integer> findAllEdgeByAspect(String aspectName) {
    int sub_id = 0;
    IConn conn = new Conn();
    PreparedStatement prst = null;
    ResultSet rs = null;
    PreparedStatement prst2 = null;
    ResultSet rs2 = null;
    List<Integer> listeid = new ArrayList<>();
    String sql = " select sub_id from " + Subindex_Table_Name + " where alias = ? ";
    String sql2 = " select eid from " + Index_Table_Name + " where sub_aspect_table_index = ? ";
    try {
      prst = conn.prepareStatement(sql);
      prst.setString(1, aspectName);
      rs = prst.executeQuery();
      if (rs.next()) {
        sub_id = rs.getInt(1);
      }
      prst2 = conn.prepareStatement(sql2);
      prst2.setInt(1, sub_id);
      rs2 = prst2.executeQuery();
      while (rs2.next()) {
        listeid.add(rs2.getInt(1));
      }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (rs2 != null) {
          rs2.close();
        }
        if (prst != null) {
          prst.close();
        }
        if (prst2 != null) {
          prst2.close();
        }
        conn.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return listeid;
  }

  public String[] findAllNodeByAspect(String aspectName) {
    List<String> listId = new ArrayList<>();
    IConn conn = new Conn();
    String tableName = SubAspect.getTableNameByAlias(aspectName);
    ResultSet rs = null;
    String sql = new StringBuilder(" SELECT parent_uid FROM ").append(tableName)
        .append(" UNION SELECT child_uid FROM ").append(tableName).toString();
    try {
      rs = conn.executeQuery(sql);
      while (rs.next()) {
        listId.add(String.valueOf(rs.getInt(1)));
      }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      conn.close();
    }
    int count = listId.size();
    String[] returnStr = new String[count];
    for (int i = 0; i < count; i++) {
      Object[] array = listId.toArray();
      returnStr[i] = array[i].toString();
    }
    return returnStr;
  }

  /**
   * get all the edges(parent_uid, child_uid) which belongs to the table
   *
   * @param table
   */
  public Set<Integer[]> getLinesByAspect(String table, int begin, int size) {
    IConn conn = new Conn();
    HashSet<Integer[]> edges = new HashSet<>();
    StringBuilder sb = new StringBuilder();
    String sqlInner = new StringBuilder("select parent_uid, child_uid from ").append(table)
        .toString();
    if (size > 0) {
      sb.append("select * from (").append(sqlInner).append(") a limit ").append(begin).append(",")
          .append(size);
    } else {
      sb.append(sqlInner);
    }
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(sb.toString());
      rs = ps.executeQuery();
      while (rs.next()) {
        int parrentUid = rs.getInt(1);
        int childUid = rs.getInt(2);
        Integer[] endPoints = new Integer[2];
        endPoints[0] = parrentUid;
        endPoints[1] = childUid;
        edges.add(endPoints);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      BaseIndex.closeConnection(rs, ps, conn);
    }
    return edges;
  }

  /**
   * The default table is "ai_aspect_" plus the lowercased alias. Create table, register aspect,
   * look up sub id and add hash all run in one transaction, and any failed step rolls everything
   * back.
   */
  public String addAspect(String alias, String tableName, String className, String relationId) {
    String table = null;
    IConn conn = new Conn();
    if (tableName != null && !tableName.trim().equals("")) {
      table = tableName;
    } else {
      table = new StringBuilder("ai_aspect_").append(alias.toLowerCase()).toString();
    }
    SubAspect aspect = null;
    if (className != null && !className.trim().equals("")) {
      aspect = new SubAspect(table, className, relationId);
    } else {
      aspect = new SubAspect(table, "ToDo", relationId);
    }
    if (alias != null && !alias.trim().equals("")) {
      aspect.setAlias(alias);
    } else {
      aspect.setAlias(tableName.trim().replaceAll("ai_aspect_", ""));
    }
    aspect.setDimension(2);
    aspect.setGroupId(0);
    boolean isExist = aspect.checkAspectExist(table);
    if (isExist) {
      conn.close();
      return ServiceErrorCode.ASPECT_EXIST;
    } else {
      SubHash subHash = new SubHash();
      try {
        conn.setAutoCommit(false);
        int isCreated = aspect.createAspect(table, conn);
        if (isCreated < 0) {
          conn.rollback();
          return ServiceErrorCode.ASPECT_FAILED_TO_CREATE;
        }

        boolean isAspectAdded = aspect.addAspect(aspect, conn);
        if (!isAspectAdded) {
          conn.rollback();
          return ServiceErrorCode.ASPECT_FAILED_TO_CREATE;
        }

        int subID = SubAspect.getSubIndex(table, conn);
        if (subID == -1) {
          conn.rollback();
          return ServiceErrorCode.ASPECT_FAILED_TO_CREATE;
        }

        boolean isHashAdded = subHash.add(subID, conn);
        if (!isHashAdded) {
          conn.rollback();
          return ServiceErrorCode.ASPECT_FAILED_TO_CREATE;
        }
        conn.commit();
      } catch (SQLException e) {
        e.printStackTrace();
        try {
          conn.rollback();
          return ServiceErrorCode.ASPECT_FAILED_TO_CREATE;
        } catch (SQLException e1) {
          System.err.println("Failed to rollback");
          e1.printStackTrace();
          return ServiceErrorCode.ASPECT_FAILED_TO_CREATE;
        }
      } finally {
        conn.close();
      }
    }
    return ServiceErrorCode.ASPECT_CREATE_SUCCESSFULLY;
  }


  /**
   * Only aspects that contain both nodes are queried, and only the parent→child order is matched.
   */
  public Collection<Integer> findEdgeBetween(int parent, int child) {
    List<Integer> result = new ArrayList<>();
    try (IConn conn = new Conn()) {
      UniNode uniNode = new UniNode();
      // get sub ids where the node appears
      Set<Integer> parentAspects = new HashSet<>(uniNode.getSubIDs(parent, conn)),
          childAspects = new HashSet<>(uniNode.getSubIDs(child, conn));
      parentAspects.retainAll(childAspects);
      for (Integer subId : parentAspects) {
        SubIndexInfo subIndex = getSubIndexInfo(subId, conn);
        int idInTable = getTableIDByParentChild(subIndex.getTableName(), parent, child, conn);
        if (idInTable != -1) {
          int eid = getEdgeBySubID(subIndex.getSubID(), idInTable, conn);
          result.add(eid);
        }
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * get a specified edge instance
   *
   * @param uid    the uid of the specified edge
   * @param conn   a connection that should be alive before and after the call
   * @return the edge specified, or null if not found.
   */
  private BaseEdge getEdge(final int uid, IConn conn) throws SQLException {
    UniIndexInfo uniInfo = getUniIndexInfo(uid, conn);
    if (uniInfo == null)
      return null;
    SubIndexInfo subInfo = getSubIndexInfo(uniInfo.getSub_id(), conn);
    if (subInfo == null)
      return null;
    int eid = uniInfo.getIDInTable();
    return initEdgeClass(eid, subInfo, conn);
  }

  /**
   * Increment edge weight using existing connections.
   * @param eid edge id
   * @param parentAmount increment in parent_weight
   * @param childAmount increment in child_weight
   * @param conn connection with database
   */
  private void incrementEdgeDelegate(int eid, int parentAmount, int childAmount, IConn conn)
      throws SQLException {
    UniIndexInfo uniIndex = getUniIndexInfo(eid, conn);
    if(uniIndex == null){
      throw new IllegalArgumentException("Nonexistent edge");
    }
    SubIndexInfo subIndex = getSubIndexInfo(uniIndex.getSub_id(), conn);
    if(subIndex == null){
      throw new IllegalArgumentException("Invalid edge");
    }
    incrementEdgeWeight(subIndex, uniIndex.getIDInTable(), parentAmount, childAmount, conn);
  }

  /**
   * Increment the weights of the edges between one pair of nodes in the aspect with the given alias.
   * @param alias aspect alias
   * @param parent parent id
   * @param child child id
   * @param parentAmount increment in parent_weight
   * @param childAmount increment in child_weight
   * @return uid of the edge affected if such edge exists, -1 otherwise
   * @throws IOException only SQLExceptions are expected
   */
  public int incrementEdgeBetween(String alias, int parent, int child, int parentAmount,
                                  int childAmount) throws IOException{
    int result = -1;
    try (IConn conn = new Conn()) {
      conn.setAutoCommit(false);
      SubIndexInfo subIndex = getSubIndexInfo(alias, conn);
      int idInTable = getTableIDByParentChild(subIndex.getTableName(), parent, child, conn);
      if(idInTable != -1){
        incrementEdgeWeight(subIndex, parent, child, parentAmount, childAmount, conn);
        result = getEdgeBySubID(subIndex.getSubID(), idInTable, conn);
      }
      conn.commit();
    } catch (SQLException e) {
      throw new IOException(e);
    }
    return result;
  }

  /**
   * Increment the edges between the given nodes in every aspect both nodes appear in.
   * The same amount is applied to each of them.
   * @param parent the parent id
   * @param child the child id
   * @param parentAmount the amount to increment for field parent_weight
   * @param childAmount the amount to increment for field child_weight
   * @return a collection consisting of the uid of the affected edge for every aspect table
   *         which relates the given parent and child
   * @throws IOException only SQLExceptions would be expected
   */
  public Collection<Integer> incrementEdgeBetween(int parent, int child, int parentAmount,
                                                  int childAmount) throws IOException {
    Collection<Integer> result = new ArrayList<>();
    try (IConn conn = new Conn()) {
      conn.setAutoCommit(false);
      result = incrementEdgeBetweenDelegate(parent, child, parentAmount, childAmount, conn);
      conn.commit();
    } catch (SQLException e) {
      throw new IOException(e);
    }
    return result;
  }

  /**
   * Increment all edges between parent and child using existing connection.
   *
   * @return uids of the affected edges
   * @throws SQLException
   */
  private Collection<Integer> incrementEdgeBetweenDelegate(int parent, int child, int parentAmount,
                                                           int childAmount, IConn conn) throws SQLException{
    List<Integer> result = new ArrayList<>();
    UniNode uniNode = new UniNode();
    Set<Integer> parentAspects = new HashSet<>(uniNode.getSubIDs(parent, conn)),
        childAspects = new HashSet<>(uniNode.getSubIDs(child, conn));
    parentAspects.retainAll(childAspects);
    for(Integer subId : parentAspects) {
      SubIndexInfo subIndex = getSubIndexInfo(subId, conn);
      int idInTable = getTableIDByParentChild(subIndex.getTableName(), parent, child, conn);
      if(_DEBUG_5)
      System.out.println(String.format("[DEBUG-5] @incrementEdgeBetweenDelegate: " +
          "Trying to increment idInTable %d in sub aspect %d", idInTable, subId));
      if(idInTable != -1){
        incrementEdgeWeight(subIndex, parent, child, parentAmount, childAmount, conn);
        int eid = getEdgeBySubID(subIndex.getSubID(), idInTable, conn);
        if(_DEBUG_5)
          System.out.println(String.format("[DEBUG-5] @incrementEdgeBetweenDelegate: Incremented " +
              "eid: %d, idInTable: %d, sub id: %d", eid, idInTable, subId));
        result.add(eid);
      }
    }
    return result;
  }

  /**
   * get uid of an edge by its sub index location
   *
   * @param subID
   * @param nodeInTable
   * @return the uid of the edge, or -1 if not found
   * @throws SQLException
   */
  private int getEdgeBySubID(int subID, int nodeInTable, IConn conn) throws SQLException {
    String pSQL = String
        .format("SELECT eid FROM %s WHERE sub_aspect_table_index = ? AND sub_id_in_table = ?",
            Index_Table_Name);
    PreparedStatement ps = conn.prepareStatement(pSQL);
    ps.setInt(1, subID);
    ps.setInt(2, nodeInTable);
    ResultSet rs = ps.executeQuery();
    int result = -1;
    if (rs.next()) {
      result = rs.getInt(1);
    }
    BaseIndex.closeConnection(rs, ps);
    return result;
  }

  /**
   * get the id of an edge in sub aspect table
   *
   * @param table  aspect table
   * @param parent parent id
   * @param child  child id
   * @param conn   the db connection
   * @return the id of the first matched record, or -1 if such does not exist
   * @throws SQLException only SQLExceptions would be expected
   */
  public int getTableIDByParentChild(String table, int parent, int child, IConn conn)
      throws SQLException {
    int result = -1;
    String pSQL = String
        .format("SELECT edge_id FROM %s WHERE parent_uid = ? AND child_uid = ?", table);
    PreparedStatement ps = conn.prepareStatement(pSQL);
    ps.setInt(1, parent);
    ps.setInt(2, child);
    ResultSet rs = ps.executeQuery();
    if (rs.next()) {
      result = rs.getInt(1);
    }
    BaseIndex.closeConnection(rs, ps);
    return result;
  }

  /**
   * move specified edge to another aspect
   *
   * @param eid         - eid of edge
   * @param targetAlias - alias of target aspect
   * @param conn        - the db connection, should be valid before and after of the call
   * @throws SQLException - thrown when SQL errors occur
   */
  private void migrateSingleEdge(int eid, String targetAlias, IConn conn)
      throws SQLException {
    // get sub aspect info and uni index info of edge
    UniIndexInfo uniInfo = getUniIndexInfo(eid, conn);
    if (uniInfo == null) {
      throw new IllegalArgumentException("Invalid eid");
    }
    SubIndexInfo subInfo = getSubIndexInfo(uniInfo.getSub_id(), conn);
    if (subInfo == null) {
      throw new IllegalArgumentException("Invalid eid");
    }
    // This read goes through findEdgeByEid, which opens its own connection, so it sees committed
    // data only. It must happen before the row is deleted below.
    EdgeData edgeData = getEdge(eid);

    deleteEdgeFromAspect(subInfo.getSubID(), subInfo.getTableName(), uniInfo.getIDInTable(), conn);
    SubIndexInfo newSub = getSubIndexInfo(targetAlias, conn);
    // edge_id stays in this map. getEdge never sets an edge_id value, so insertEdge skips that
    // column and the target table assigns a new id.
    Map<String, Integer> attrAndTypes = getColumnNamesAndTypes(newSub.getTableName(), conn);
    // These calls must precede insertEdge for the same count-0 reason as in addEdge.
    addAspectsOfNode(edgeData.getParentId(), newSub.getSubID(), newSub.getTableName(), conn);
    addAspectsOfNode(edgeData.getChildId(), newSub.getSubID(), newSub.getTableName(), conn);
    int newIdInTable = insertEdge(newSub.getTableName(), attrAndTypes, edgeData, conn);
    // The eid never changes; only its sub table and id in that table are rewritten.
    uniInfo.setIDInTable(newIdInTable);
    uniInfo.setSub_id(newSub.getSubID());
    updateUniIndex(eid, uniInfo, conn);
  }

  /**
   * delete an edge from base sub index table
   *
   * @param subID      - id of sub index table
   * @param table      - name of sub index table corresponding to subID
   * @param idInAspect - edge_id in base sub index table
   * @param conn       - the db connection should be alive before and after of the call
   * @throws SQLException - thrown when SQL errors occur
   */
  private void deleteEdgeFromAspect(int subID, String table, int idInAspect, IConn conn)
      throws SQLException {
    // remove aspects of two nodes
    int parentID = getParentID(idInAspect, table, conn);
    int childID = getChildID(idInAspect, table, conn);
    removeAspectsOfNode(parentID, subID, table, conn);
    removeAspectsOfNode(childID, subID, table, conn);
    // delete it from base sub index table
    String sql = new StringBuilder("delete from ").append(table).append(" where edge_id=?")
        .toString();
    PreparedStatement ps = conn.prepareStatement(sql);
    ps.setInt(1, idInAspect);
    ps.executeUpdate();
    BaseIndex.closeConnection(ps);
  }

  /**
   * update uni index of one edge
   *
   * @param eid        uid of edge
   * @param newUniIndex uni index info of edge
   * @param conn       the db connection, should be valid before and after of the call
   * @throws SQLException thrown when SQL errors occur
   */
  private void updateUniIndex(int eid, UniIndexInfo newUniIndex, IConn conn) throws SQLException {
    String sql = String
        .format("UPDATE %s SET %s = ?, %s = ? WHERE eid = ?", Index_Table_Name,
            "sub_aspect_table_index", "sub_id_in_table");
    PreparedStatement ps = conn.prepareStatement(sql);
    ps.setInt(1, newUniIndex.getSub_id());
    ps.setInt(2, newUniIndex.getIDInTable());
    ps.setInt(3, eid);
    ps.executeUpdate();
    ps.close();
  }

  /**
   * Returns the real class object given a moderate indentifier
   *
   * @param eid     the idInTable of the edge
   * @param subInfo the info of sub index table, predefined
   * @return the edge object, or an instance of DefaultAspectImpl if no implementation found
   */
  private BaseEdge initEdgeClass(int eid, SubIndexInfo subInfo, IConn conn) {
    // containsKey is checked instead of get because a null result is stored too. The check and the
    // later put are separate locks, so two threads may each build an instance, and the last put
    // wins.
    Pair<Integer, Integer> cachePair = new ImmutablePair<>(eid, subInfo.getSubID());
    synchronized(baseEdgeCache){
      if(baseEdgeCache.containsKey(cachePair))
        return baseEdgeCache.get(cachePair);
    }
    BaseEdge result = null;
    try {
      // Constructors are tried in order: (Integer), then (int), then DefaultAspectImpl. A class
      // name that cannot be loaded, such as the placeholder set in addAspect, also yields
      // DefaultAspectImpl. The class must extend BaseEdge, because the constructor cast is
      // unchecked.
      Class<?> resultClass = Class.forName(subInfo.getClassName());
      Constructor<? extends BaseEdge> ctor = null;
      try {
        ctor = (Constructor<? extends BaseEdge>) resultClass.getConstructor(Integer.class);
      } catch (NoSuchMethodException nse) {
        try {
          ctor = (Constructor<? extends BaseEdge>) resultClass.getConstructor(int.class);
        } catch (NoSuchMethodException nse2) {
          result = new DefaultAspectImpl(eid, subInfo.getTableName());
        }
      }
      // eid is boxed to Integer, which reflection accepts for both the Integer and the int
      // constructor.
      if (ctor != null)
        result = ctor.newInstance(eid);
    } catch (ClassNotFoundException e) {
      result = new DefaultAspectImpl(eid, subInfo.getTableName());
    } catch (SecurityException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
      e.printStackTrace();
    }
    if (result != null)
      result.setSubIndexInfo(subInfo);
    synchronized(baseEdgeCache) {
      baseEdgeCache.put(cachePair, result);
    }
    return result;
  }

  /**
   * Add aspects that an edge is to a node
   *
   * @param nid       node uid
   * @param aspID     sub ID of that edge
   * @param tableName sub name of that edge
   * @param conn      db connection to use
   */
  public void addAspectsOfNode(int nid, int aspID, String tableName, IConn conn) {
    SubHash subHash = new SubHash();
    UniNode uniNode = new UniNode();
    BigInteger hashInteger = subHash.getHashInteger(aspID, conn);
    adjacencyCache.remove(nid);
    // add aspects only if the node didn't appear in this aspect table
    if (countEdgeInAspect(nid, tableName, conn) == 0) {
      BigInteger aspects = new BigInteger(uniNode.getAidByUid(nid, conn)).add(hashInteger);
      uniNode.updateAspectId(aspects.toString(), nid, conn);
    }
  }

  /**
   * Remove aspect of a node
   *
   * @param nid
   * @param aspID
   * @param tableName
   * @param conn
   */
  private void removeAspectsOfNode(int nid, int aspID, String tableName, IConn conn) {
    SubHash subHash = new SubHash();
    UniNode uniNode = new UniNode();
    // remove aspects only if the node only appears once in this aspect table
    BigInteger hashInteger = subHash.getHashInteger(aspID, conn);
    adjacencyCache.remove(nid);
    if (countEdgeInAspect(nid, tableName, conn) == 1) {
      BigInteger aspects = new BigInteger(uniNode.getAidByUid(nid, conn)).subtract(hashInteger);
      uniNode.updateAspectId(aspects.toString(), nid, conn);
    }
  }

  public Collection<EdgeData> getEdgeDataByNid(int nid, String table, IConn conn)
      throws SQLException {
    List<EdgeData> result = new ArrayList<>();
    String sql = String.format("SELECT edge_id, parent_uid, child_uid, parent_weight, child_weight,"
            + " direction FROM %s WHERE parent_uid = %d OR child_uid = %d",
        table, nid, nid);
    ResultSet rs = conn.executeQuery(sql);
    while (rs.next()) {
      EdgeData data = new EdgeData();
      data.set("edge_id", rs.getInt("edge_id"));
      data.setParentId(rs.getInt("parent_uid"));
      data.setChildId(rs.getInt("child_uid"));
      data.set("parent_weight", rs.getInt("parent_weight"));
      data.set("child_weight", rs.getInt("child_weight"));
      EdgeDirection dir = EdgeDirection.parseString(rs.getString("direction"));
      data.setDirection(dir);
      result.add(data);
    }
    BaseIndex.closeConnection(rs);
    return result;
  }

  /**
   * Return edges of the nid of given edge direction.
   *
   * @param nid
   * @param table: the given aspect
   * @param uidType: whether nid is matched as parent_uid (0) or child_uid (otherwise)
   * @param direction: direction of the edge
   * @param conn
   * @return
   * @throws SQLException
   */
  public Collection<EdgeData> getEdgeDataByNid(int nid, String table, int uidType, EdgeDirection direction
      ,IConn conn) throws SQLException {
    List<EdgeData> result = new ArrayList<>();
    String sql = String.format("SELECT edge_id, parent_uid, child_uid, parent_weight, child_weight FROM %s WHERE ",table);

    if(uidType == EDGE_PARENT_UID){
      sql += String.format("parent_uid = %d",nid);
    }else {
      sql += String.format("child_uid = %d",nid);
    }

    sql += " AND " + String.format("direction = '%s'",direction);

    ResultSet rs = conn.executeQuery(sql);
    while (rs.next()) {
      EdgeData data = new EdgeData();
      data.set("edge_id", rs.getInt("edge_id"));
      data.setParentId(rs.getInt("parent_uid"));
      data.setChildId(rs.getInt("child_uid"));
      data.set("parent_weight", rs.getInt("parent_weight"));
      data.set("child_weight", rs.getInt("child_weight"));
      result.add(data);
    }

    BaseIndex.closeConnection(rs);
    return result;
  }

  /**
   * PARENT_TO_CHILD selects every edge with nid as parent, whatever its stored direction, and
   * CHILD_TO_PARENT every edge with nid as child. Any other direction requires that exact
   * direction with nid at either end.
   */
  public Collection<EdgeData> getEdgeDataByNid(int nid, String table, EdgeDirection direction
      ,IConn conn) throws SQLException {
    List<EdgeData> result = new ArrayList<>();
    String sql = String.format("SELECT edge_id, parent_uid, child_uid, parent_weight, child_weight FROM %s WHERE ",table);
    String sqlp = String.format("parent_uid = %d",nid);
    String sqlc = String.format("child_uid = %d",nid);
    String sqld = String.format("direction = \"%s\"",direction);

    switch (direction) {
      case PARENT_TO_CHILD:
        sql += sqlp;
        break;
      case CHILD_TO_PARENT:
        sql += sqlc;
        break;
      default:
        sql += "(" + sqlp + " OR " + sqlc + ") AND " + sqld;
        break;
    }

    ResultSet rs = conn.executeQuery(sql);
    while (rs.next()) {
      EdgeData data = new EdgeData();
      data.set("edge_id", rs.getInt("edge_id"));
      data.setParentId(rs.getInt("parent_uid"));
      data.setChildId(rs.getInt("child_uid"));
      data.set("parent_weight", rs.getInt("parent_weight"));
      data.set("child_weight", rs.getInt("child_weight"));
      result.add(data);
    }

    BaseIndex.closeConnection(rs);
    return result;
  }

  private Collection<Integer> getIdsInTableByNid(int nid, String table, IConn conn) throws SQLException {
    String sql = String.format("SELECT edge_id FROM %s WHERE parent_uid = %d OR child_uid = %d",
        table, nid, nid);
    List<Integer> result = new ArrayList<>();
    ResultSet rs = conn.executeQuery(sql);
    while(rs.next())
      result.add(rs.getInt(1));
    BaseIndex.closeConnection(rs);
    return result;
  }

  /**count the occurrence of uid as parent_uid/child_uid in table
   *
   * @param uid
   * @param tableName
   * @param conn the db conn
   * @return
   */
  private int countEdgeInAspect(int uid, String tableName, IConn conn) {
    int count = 0;
    String sql = new StringBuilder("select count(*) from ").append(tableName)
        .append(" where parent_uid=? or child_uid=?").toString();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(sql);
      ps.setInt(1, uid);
      ps.setInt(2, uid);
      rs = ps.executeQuery();
      while (rs.next()) {
        count = rs.getInt(1);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      BaseIndex.closeConnection(rs, ps);
    }
    return count;
  }

  /**
   * get a column-name -- SQL type map of a certain sub index table.
   *
   * @param tableName
   * @param conn      the db connection
   * @return
   * @throws SQLException
   */
  private Map<String, Integer> getColumnNamesAndTypes(String tableName, IConn conn)
      throws SQLException {
    // set 1 = 0 to guarantee no record is returned
    String sql = new StringBuilder("SELECT * FROM ").append(tableName).append(" WHERE 1 = 0")
        .toString();
    ResultSet rs = conn.executeQuery(sql);
    ResultSetMetaData meta = rs.getMetaData();
    Map<String, Integer> nameAndType = new HashMap<>();
    for (int i = 0; i < meta.getColumnCount(); i++)
      nameAndType.put(meta.getColumnName(i + 1), meta.getColumnType(i + 1));
    return nameAndType;
  }

  /**
   * Strips "direction", "parent_uid", "child_uid", "edge_id" from a attrAndType map
   *
   * @param attrAndType
   */
  private void stripAttr(Map<String, Integer> attrAndType) {
    // Changes the map in place.
    attrAndType.keySet().removeAll(Arrays.asList("direction", "parent_uid", "child_uid", "edge_id"));
  }

  /**
   * Update the comments of an edge in the uni index.
   *
   * @param eid
   * @param comments
   * @param conn     the db connection
   * @return number of updated rows
   * @throws SQLException
   */
  private int setComment(int eid, String comments, IConn conn) throws SQLException {
    int num = -1;
    PreparedStatement ps = null;
    String sql = "update " + Index_Table_Name + " set `comments`=? where eid=?";
    ps = conn.prepareStatement(sql);
    ps.setString(1, comments);
    ps.setInt(2, eid);
    num = ps.executeUpdate();
    ps.close();
    return num;
  }

  /**
   * Returns the uni index uid of the first matching row, or -1. When no row matches, edgeID stays
   * -1 and the second query finds nothing.
   */
  private int containsEdge(int parentId, int childId, SubIndexInfo subInfo, IConn conn)
      throws SQLException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    String sql = new StringBuilder("select * from ").append(subInfo.getTableName())
        .append(" where `parent_uid`=? and `child_uid`=?").toString();
    ps = conn.prepareStatement(sql);
    ps.setInt(1, parentId);
    ps.setInt(2, childId);
    rs = ps.executeQuery();
    int edgeID = -1;

    if (rs.next()) {
      edgeID = rs.getInt("edge_id");
    }

    String queryEid = "SELECT * FROM " + Index_Table_Name + " WHERE sub_aspect_table_index=? AND "
        + "sub_id_in_table=?";
    ps = conn.prepareStatement(queryEid);
    ps.setInt(1, subInfo.getSubID());
    ps.setInt(2, edgeID);
    rs = ps.executeQuery();
    //There won't be more than one record.
    int uid = -1;
    if (rs.next()) {
      uid = rs.getInt("eid");
    }
    BaseIndex.closeConnection(rs, ps);
    return uid;
  }

  /**
   * Increment an edge by specified amount.
   * @param info the info of edge aspect table
   * @param idInTable id of edge in specified table
   * @param parentWeight the amount added to parent_weight
   * @param childWeight amount added to child_weight
   * @param conn the db connection
   * @throws SQLException only on SQLException would be possible
   */
  private void incrementEdgeWeight(SubIndexInfo info, int idInTable, int parentWeight,
                                           int childWeight, IConn conn) throws SQLException {
    String sql = String.format("UPDATE %s SET " +
        "parent_weight = parent_weight + ?, " +
        "child_weight = child_weight + ? " +
        "WHERE edge_id = ?", info.getTableName());
    PreparedStatement ps = conn.prepareStatement(sql);
    ps.setInt(1, parentWeight);
    ps.setInt(2, childWeight);
    ps.setInt(3, idInTable);
    ps.executeUpdate();
    BaseIndex.closeConnection(ps);
    // The endpoints are read after the UPDATE, which does not change them, so both cache entries
    // are dropped.
    adjacencyCache.remove(getParentID(idInTable, info.getTableName(), conn));
    adjacencyCache.remove(getChildID(idInTable, info.getTableName(), conn));
    synchronized (baseEdgeCache) {
      baseEdgeCache.remove(new ImmutablePair<>(idInTable, info.getSubID()));
    }
  }

  private void incrementEdgeWeight(SubIndexInfo info, int parentID, int childID,
                                           int parentWeight, int childWeight,
                                           IConn conn) throws SQLException {
    String sql = String.format("UPDATE %s SET " +
        "parent_weight = parent_weight + ?, " +
        "child_weight = child_weight + ? " +
        "WHERE parent_uid = ? and child_uid = ?", info.getTableName());
    PreparedStatement ps = conn.prepareStatement(sql);
    ps.setInt(1, parentWeight);
    ps.setInt(2, childWeight);
    ps.setInt(3, parentID);
    ps.setInt(4, childID);
    ps.executeUpdate();
    ps.close();
    adjacencyCache.remove(parentID);
    adjacencyCache.remove(childID);
    synchronized (baseEdgeCache) {
      // The cache key uses only the first matching row, although the UPDATE can change several.
      baseEdgeCache.remove(new ImmutablePair<>(getTableIDByParentChild(info.getTableName(), parentID, childID, conn), info.getSubID()));
    }
  }

  /**
   * Retrieve the sub id and table name of an aspect.
   *
   * @param aliasName its alias
   * @param conn  the db connection
   * @return the sub index info, or null if no aspect has that alias
   * @throws SQLException
   */
  private SubIndexInfo getSubIndexInfo(String aliasName, IConn conn) throws SQLException {
    SubIndexInfo result = new SubIndexInfo();
    String sql = "select sub_id,sub_table_name from " + Subindex_Table_Name + " where alias=?";
    PreparedStatement ps = null;
    ResultSet resultSet = null;
    ps = conn.prepareStatement(sql);
    ps.setString(1, aliasName);
    resultSet = ps.executeQuery();
    if (resultSet.next()) {
      result.setSubID(resultSet.getInt(1));
      result.setTableName(resultSet.getString(2));
    } else {
      System.err.print("The table with alias:" + aliasName + " does not exists.");
      result = null;
    }
    BaseIndex.closeConnection(resultSet, ps);
    return result;
  }

  private SubIndexInfo getSubIndexInfo(int sub_id, IConn conn) throws SQLException {
    SubIndexInfo cached = subInfoCache.get(sub_id);
    if (cached != null)
      return cached;
    SubIndexInfo result = new SubIndexInfo();
    String sql = "select sub_id,sub_table_name,class,relation_id from " + Subindex_Table_Name + " where sub_id=?";
    PreparedStatement ps = null;
    ResultSet resultSet = null;
    ps = conn.prepareStatement(sql);
    ps.setInt(1, sub_id);
    resultSet = ps.executeQuery();
    if (resultSet.next()) {
      result.setSubID(resultSet.getInt(1));
      result.setTableName(resultSet.getString(2));
      result.setClassName(resultSet.getString(3));
      result.setRelationId(resultSet.getInt(4));
    } else {
      System.err.print("The table with subID:" + sub_id + " does not exists.");
      result = null;
    }
    BaseIndex.closeConnection(resultSet, ps);
    if (result != null) {
      subInfoCache.put(sub_id, result);
    }
    return result;
  }

  private int insertEdge(String edgeTableName,
                         Map<String, Integer> attrAndTypes,
                         EdgeData edgeData,
                         IConn conn) throws SQLException {
    List<Object> valueList = new LinkedList<>();
    //contains ,`attrname`
    StringBuilder attrBuffer = new StringBuilder();
    //contains ,?
    StringBuilder valuesBuffer = new StringBuilder();

    // The map is copied, so the caller's map is left unchanged. Columns and values come from the
    // same loop, which keeps them in the same order despite HashMap iteration.
    attrAndTypes = new HashMap<>(attrAndTypes);
    attrAndTypes.remove("direction");
    attrAndTypes.remove("parent_uid");
    attrAndTypes.remove("child_uid");

    // The first three parameters are direction, parent and child. For example, with desc and
    // comments present, the extra values take parameters 4 and 5.
    for (Map.Entry<String, Integer> e : attrAndTypes.entrySet()) {
      // an absent value takes the column's default (weights start at 0)
      if (edgeData.get(e.getKey(), Object.class) == null)
        continue;
      attrBuffer.append(",`").append(e.getKey()).append("`");
      valueList.add(edgeData.get(e.getKey(), Object.class));
      valuesBuffer.append(",?");
    }

    //direction, parent_uid and child_uid always come first
    String sql = new StringBuilder("INSERT INTO ").append(edgeTableName).append("(`direction`" +
        ",`parent_uid`,`child_uid`")
        .append(attrBuffer.toString()).append(") VALUES (?,?,?")
        .append(valuesBuffer.toString()).append(")").toString();
    PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

    ps.setString(1, edgeData.getDirection() + "");
    ps.setInt(2, edgeData.getParentId());
    ps.setInt(3, edgeData.getChildId());
    for(int i = 0 ; i < valueList.size() ; i++){
      Object value = valueList.get(i);
      if(value == null){
        //set NULL
        ps.setNull(i + 4, Types.JAVA_OBJECT);
      }else{
        ps.setObject(i + 4, value);
      }
    }

    ps.executeUpdate();
    ResultSet keyResult = ps.getGeneratedKeys();
    int result = -1;
    if (keyResult.next())
      result = keyResult.getInt(1);
    else
      result = ServiceErrorCode.FAILED_TO_ADD;
    BaseIndex.closeConnection(keyResult, ps);
    return result;
  }


  /**
   * insert a edge data into uni index
   *
   * @param eid
   * @param aspect_id
   * @param edge_id
   * @param comments
   * @param conn      the db connection
   * @throws SQLException
   */
  private void insertToUniIndex(int eid,
                                int aspect_id,
                                int edge_id,
                                String comments,
                                IConn conn) throws SQLException {
    String sql = "INSERT INTO " + Index_Table_Name + " (`eid`,`sub_aspect_table_index`,"
        + "`sub_id_in_table`,`comments`) VALUES (?,?,?,?)";
    PreparedStatement ps = conn.prepareStatement(sql);
    ps.setInt(1, eid);
    ps.setInt(2, aspect_id);
    ps.setInt(3, edge_id);
    ps.setString(4, comments);
    ps.executeUpdate();
    ps.close();
  }

  private UniIndexInfo getUniIndexInfo(int eid, IConn conn) throws SQLException {
    UniIndexInfo info = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    int sub_table_index = -1;
    int sub_id_in_table = -1;
    String sql = "SELECT sub_aspect_table_index,sub_id_in_table FROM " + Index_Table_Name + " where eid =?";
    ps = conn.prepareStatement(sql);
    ps.setInt(1, eid);
    rs = ps.executeQuery();

    if (rs.next()) {
      sub_table_index = rs.getInt(1);
      sub_id_in_table = rs.getInt(2);
      // UniIndexInfo takes the id in the table before the sub id.
      info = new UniIndexInfo(sub_id_in_table, sub_table_index, BigInteger.ZERO);
    }

    BaseIndex.closeConnection(rs, ps);
    return info;
  }

  private UniIndexInfo getUniIndexInfo(int idInTable, int subId, IConn conn) throws SQLException {
    UniIndexInfo info = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    String sql = "SELECT eid FROM " + Index_Table_Name + " where sub_aspect_table_index =? AND sub_id_in_table = ?";
    ps = conn.prepareStatement(sql);
    ps.setInt(1, subId);
    ps.setInt(2, idInTable);
    rs = ps.executeQuery();

    if (rs.next()) {
      int uid = rs.getInt(1);
      info = new UniIndexInfo(idInTable, subId, BigInteger.ZERO);
      info.setUid(uid);
    }

    return info;
  }


  /**
   * Returns -1 when no row matches. Errors are swallowed, and the last row read wins.
   */
  private int getParentID(int edge_id, String tableName, IConn conn) {
    int parentID = -1;
    String sql = new StringBuilder("select parent_uid from ").append(tableName)
        .append(" where edge_id=?").toString();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(sql);
      ps.setInt(1, edge_id);
      rs = ps.executeQuery();
      while (rs.next()) {
        parentID = rs.getInt(1);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      BaseIndex.closeConnection(rs, ps);
    }
    return parentID;
  }

  private int getChildID(int edge_id, String tableName, IConn conn) {
    int childID = -1;
    String sql = new StringBuilder("select child_uid from ").append(tableName)
        .append(" where edge_id=?").toString();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(sql);
      ps.setInt(1, edge_id);
      rs = ps.executeQuery();
      while (rs.next()) {
        childID = rs.getInt(1);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      BaseIndex.closeConnection(rs, ps);
    }
    return childID;
  }

  /**
   * The ids are bound as strings and compared against the integer columns.
   */
  private int getSubEdgeID(String pid, String cid, String tableName, IConn conn) {
    int subEdgeID = -1;
    String sql = new StringBuilder("select edge_id from ").append(tableName)
        .append(" where parent_uid=? and child_uid=?").toString();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(sql);
      ps.setString(1, pid);
      ps.setString(2, cid);
      rs = ps.executeQuery();
      while (rs.next()) {
        subEdgeID = rs.getInt(1);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      BaseIndex.closeConnection(rs, ps);
    }
    return subEdgeID;
  }
}
