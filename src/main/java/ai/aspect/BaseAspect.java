/*
 * Models one aspect edge: a row that links a parent and a child vertex uid with a direction,
 * comments, a description and two weights, stored in a per-aspect table chosen through bind.
 * Subclasses bind a table name and index. They then either load a row by edge_id through init, or
 * build a new edge and persist it with saveNode. saveNode registers both node uids against the
 * aspect, inserts the row through saveToLocal and writes the index, all inside one transaction.
 * Static helpers forward table-wide queries to the shared repo, and instance queries pass this
 * aspect's bound table name.
 */
package ai.aspect;

import ai.core.AiGlobalCore;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.edge.BaseEdge;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.exception.FieldException;
import ai.index.subindex.impl.SubAspect;
import ai.index.unindex.impl.UniNode;
import ai.vertex.BaseVertex;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class BaseAspect extends BaseEdge implements IAspect{
	
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	
	static {
		if (AiGlobalCore._DEBUG_LEVEL >= 5) _DEBUG_5=true;
		if (AiGlobalCore._DEBUG_LEVEL >= 4) _DEBUG_4=true;
		if (AiGlobalCore._DEBUG_LEVEL >= 3) _DEBUG_3=true;
		if (AiGlobalCore._DEBUG_LEVEL >= 2) _DEBUG_2=true;
		if (AiGlobalCore._DEBUG_LEVEL >= 1) _DEBUG_1=true;
	}

	private int edge_id;
	private String comments;	
	private int parent_uid;
	private int child_uid;
	private int parent_weight;
	private int child_weight;
	private String direction;  		 // lable Direction
	private String desc;
	
	private String aspectType;
	private BaseVertex parent;
	private BaseVertex child;
	                                    
	@Override
	public IConn getCurrentConn() {
		// Each call returns a new Conn, and the caller must close it, as init and saveNode do.
		return new Conn();
	}
	
	/**
	 * Table that every SQL statement of this aspect targets. Only bind sets it, so it stays null
	 * after the no-arg, uid and vertex constructors until a subclass binds it.
	 */
	public String Aspect_Table_Name; 
	public int sub_aspect_table_index;

	public BaseAspect(){
	}
	
	public BaseAspect(String table, int index){
		bind(table,index);
	}
	
	/**
	 * Leaves the table unbound; subclasses call bind right after, as CommandLine and MutualAction
	 * do.
	 */
	public BaseAspect(int pUid, int cUid, String direct){
		parent_uid = pUid;
		child_uid = cUid;
		direction = direct;
	}
	
	/**
	 * Parent and child must be non-null because their uids are read at once. The vertices are
	 * stored, but getParent and getChild look them up again by uid.
	 */
	public BaseAspect(BaseVertex parent, BaseVertex child, String direct){
		this.parent_uid = parent.getUid();
		this.child_uid = child.getUid();
		direction = direct;
		this.parent = parent;
		this.child = child;
	}
	
	public BaseAspect(BaseVertex parent, BaseVertex child, String direct, String desc){
		this.parent_uid = parent.getUid();
		this.child_uid = child.getUid();
		direction = direct;
		this.desc = desc;
		this.parent = parent;
		this.child = child;
	}
	
	/**
	 * Loads direction, both uids and comments for edge_id from the bound table. If several rows
	 * match, the last one wins; if none match, the fields keep their values. Any error is only
	 * printed, so this instance is returned either way, and weights and desc are not read here.
	 */
	public BaseAspect init(int edge_id) {
		this.setEdgeId(edge_id);
		IConn conn = this.getCurrentConn();
		ResultSet rs = null;
		String sql = new StringBuilder("select direction, parent_uid, child_uid, comments from ").append(this.Aspect_Table_Name)
				 .append(" where edge_id='").append(edge_id).append("'").toString();
		try{
			rs = conn.executeQuery(sql);
			while(rs.next()){
				this.setDirection(rs.getString("direction"));
				this.setParentUid(rs.getInt("parent_uid"));
				this.setChildUid(rs.getInt("child_uid"));
				this.setComments(rs.getString("comments"));
			}
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.closeConnection(rs, conn);
		}
		return this;
	}
	
	/**
	 * Sets the table and sub-index used by every later query and insert, and returns this for
	 * chaining.
	 */
	public IAspect bind(String table, int index){
		this.Aspect_Table_Name = table;
		this.sub_aspect_table_index = index;
		return this;
	}
	
	public int getAspectTableIndex(){
		return this.sub_aspect_table_index;
	}
	
	public int setAspectTableIndex(int sub_aspect_table_index){
		this.sub_aspect_table_index = sub_aspect_table_index;
		return sub_aspect_table_index;
	}
	

	public String setComments(String comments) {
		this.comments = comments;
		return comments;
	}
	
	public String getComments() {
		return this.comments;
	}
	
	public int getSubId() {
		return this.edge_id;
	}

	/**
	 * Returns -1 on failure, otherwise the result of saveToIndex. The two node registrations, the
	 * row insert and the index write share one connection with auto-commit off. A failed insert
	 * (edge_id below 0) or any exception, including a FieldException from an overriding
	 * saveToLocal, rolls all of them back.
	 */
	public int saveNode(){
		int result = -1;
		IConn conn = this.getCurrentConn();
		try {
	 		conn.setAutoCommit(false);
	 		repo.addAspectsOfNode(this.parent_uid, this.sub_aspect_table_index, this.Aspect_Table_Name, conn);
	 		repo.addAspectsOfNode(this.child_uid, this.sub_aspect_table_index, this.Aspect_Table_Name, conn);
	 		// Dispatches to a subclass override when there is one, so CommandLine fills in missing
	 		// comments before the insert.
	 		this.edge_id = this.saveToLocal(conn);
	 		if (this.edge_id < 0) { // aspect 表写入失败
	 			conn.rollback();
	 			return result;
	 		}
	 		result = this.saveToIndex(conn);
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
			}
		} finally {
			if (conn != null) conn.close();
		}
		return result;
	}
	
	/**
	 * 写入与 command_line 同列的 aspect 表，返回 edge_id
	 */
	public int saveToLocal(IConn conn) throws FieldException {
		// Stays -1 when no row is inserted or the insert throws, since SQLException is only
		// printed; saveNode treats a negative id as the signal to roll back.
		int result = -1;
		String sql = new StringBuilder("insert into ").append(this.Aspect_Table_Name)
				 .append("(direction,parent_uid,parent_weight,child_uid,child_weight,comments,`desc`) values(?,?,?,?,?,?,?)").toString();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
			ps.setString(1,this.getDirection());
			ps.setInt(2,this.getParentUid());
			ps.setInt(3,this.getParentWeight());
			ps.setInt(4,this.getChildUid());
			ps.setInt(5,this.getChildWeight());
			ps.setString(6,this.getComments());
			ps.setString(7,this.getDesc());
			int rows = ps.executeUpdate();
			if (rows > 0) {
				// 本次插入的edge_id（表中最大的可能是别人刚插入的）
				rs = ps.getGeneratedKeys();
				while (rs.next()) {
					result = rs.getInt(1);
					this.setEdgeId(result);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeConnection(rs, ps);
		}
		return result;
	}

	public String getDescription() {
		return this.desc;
	}
	
	/**
	 * Looks the vertex up by uid instead of returning the vertex given to the constructor, so it
	 * follows the uid set by init or setParentUid.
	 */
	public BaseVertex getParent() {
		return UniNode.getUniNode(this.getParentUid());
	}
	
	public BaseVertex getChild() {
		return UniNode.getUniNode(this.getChildUid());
	}

	public int getEdgeId() {
		return edge_id;
	}

	public void setEdgeId(int edge_id) {
		this.edge_id = edge_id;
	}

	public int getParentUid() {
		return parent_uid;
	}

	public void setParentUid(int parent_uid) {
		this.parent_uid = parent_uid;
	}

	public int getChildUid() {
		return child_uid;
	}

	public void setChildUid(int child_uid) {
		this.child_uid = child_uid;
	}

	public int getParentWeight() {
		return parent_weight;
	}

	public void setParentWeight(int parent_weight) {
		this.parent_weight = parent_weight;
	}

	public int getChildWeight() {
		return child_weight;
	}

	public void setChildWeight(int child_weight) {
		this.child_weight = child_weight;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getAspectType() {
		// Derived from the table index through SubAspect, not read from the aspectType field.
		return new SubAspect().getAspectRelationshipDesc(this.getAspectTableIndex());
	}

	/**
	 * @param edges with a dataSetName
	 * @return edgeIds
	 */
	public static java.util.List<Integer> addEdges(String dataset, Iterable<EdgeData> edges) throws IOException{
		return repo.addEdges(dataset,edges);
	}

	/**
	 * @param table tablename
	 * @return nodeIds
	 */
	public static Set<Integer> getNodesByAspect(String table, int begin, int size) {
		return repo.findNodesByAspect(table, begin, size);
	}
	
	public static String[] findAllNodeByAspect(String aspectName) {
		return repo.findAllNodeByAspect(aspectName);
	}
	
	public static String[] findAllEdgeByAspect(String aspectName) {
		// Copies the repo's edge ids into a list and turns each into its decimal string in
		// iteration order; for example, ids 5 and 12 become {"5", "12"}.
		java.util.List<Integer> result = new ArrayList<Integer>(repo.findAllEdgeByAspect(aspectName));
		
		String[] resultStr = new String[result.size()];
		for (int i = 0; i < result.size(); i++) {  
			resultStr[i] = Integer.toString(result.get(i));  
		}  
		return resultStr;
	}
	
	/**
	 * @param table tablename
	 * @return edgesIds
	 */
	public static Set<Integer[]> getLinesByAspect(String table, int begin, int size) {
	  return repo.getLinesByAspect(table, begin, size);
	}
	
	/**
	 * @param alias aspect alias
	 * @param tableName aspect table name
	 * @return String Result
	 */
	public static String addAspect(String alias, String tableName, String className, String relationId) {
	  return repo.addAspect(alias, tableName, className, relationId);
	}
	
	/**
	 * @return nodeIds by self's Aspect.
	 */
	public Set<Integer> getNodes() {
		// Begin 0 with size Integer.MAX_VALUE asks for every node in the bound table.
		return BaseAspect.getNodesByAspect(this.Aspect_Table_Name, 0 , Integer.MAX_VALUE);
  }
	
	/**
	 * @param uid
	 * @return Colleciton of EdgeData by the uid.
	 */
	@Override
	public Collection<EdgeData> getEdges(int uid){
	  // Starts empty, so an SQLException yields an empty collection rather than null;
	  // try-with-resources closes the connection afterwards.
	  Collection<EdgeData> result = new ArrayList<EdgeData>();
	  if(_DEBUG_5)System.out.println(new StringBuilder("[DEBUG-5] Coming into super getEdges with uid : ").append(uid).toString());
    try (IConn conn = new Conn()){
      result = repo.getEdgeDataByNid(uid,this.Aspect_Table_Name,conn);
    }catch (SQLException e){
      e.printStackTrace();
    }
	  return result;
	  
  }
	
	/**
	 * @param uid
	 * @return Colleciton of EdgeData by the uid.
	 */
	public Collection<EdgeData> getEdges(int uid, EdgeDirection direction) {
	  // Same as getEdges(uid) but filtered by direction, and an SQLException likewise yields an
	  // empty collection.
	  Collection<EdgeData> result = new ArrayList<EdgeData>();
	  try (IConn conn = new Conn()){
      result = repo.getEdgeDataByNid(uid, this.Aspect_Table_Name, direction, conn);
    }catch (SQLException e){
      e.printStackTrace();
    }
     return result;
	}
	
	public int findSubIndex() {
		// Resolves the sub-index from the bound table name through SubAspect, whereas getSubIndex
		// returns the stored index without a lookup.
		return SubAspect.getSubIndex(this.Aspect_Table_Name);
	}
	
	public int findSubIndex(String tableName) {
		return SubAspect.getSubIndex(tableName);
	}
	
	public int getSubIndex() {
		return this.sub_aspect_table_index;
	}
	
}
