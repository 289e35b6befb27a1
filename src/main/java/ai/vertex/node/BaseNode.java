/*
 * Base for node vertices: it holds the id, name and description that subclass constructors fill
 * from their own tables, and saveNode writes a node and its index entry in one transaction.
 * Subclasses supply saveToLocal for their own table, while saveToIndex comes from the parent
 * class. The static methods forward node, category, sub-table and attribute operations to the
 * inherited repository, so callers can use them without an instance.
 */
package ai.vertex.node;

import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.subindex.impl.SubNode;
import ai.vertex.BaseVertex;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseNode extends BaseVertex{
	private int node_id;
	private String name;
	private String desc;

	private int keyword_group_id =1;
	public IConn conn = null; 
	
	public BaseNode(){
	}
	
	public BaseNode(String name){
		this.name = name;
	}
	public BaseNode(String name,String desc){

		this.name = name;
		this.desc = desc;
	}
	
	public BaseNode(int node_id,String name,String desc){

		this.node_id = node_id;
		this.name = name;
		this.desc = desc;
	}

	
	public static List getAttributes(int nodeid){
		return new ArrayList();
	}
	public String getName() {
		return name;
	}
	/**
	 * The sub id is the same value as the node id.
	 */
	public int getSubId() {
		return node_id;
	}
	public String getDesc() {
		return desc;
	}
	
	/**
	 * The description doubles as the node's hash value.
	 */
	public String getHash(){
		return this.getDesc();
	}


	/**
	 * Runs saveToLocal and saveToIndex on one connection to the default database with auto-commit
	 * off, so both writes commit or roll back together. It returns -1 when saveToLocal gives a
	 * negative id or when either save throws; otherwise it returns what saveToIndex returned.
	 */
	public int saveNode() {
		int result = -1;
		IConn conn = new Conn(AiGlobalDB.defaultDB);
		try{
			conn.setAutoCommit(false);
			// node_id takes the returned value before saveToIndex is called, even when that value
			// is negative.
			node_id = this.saveToLocal(conn);
			if (node_id < 0) { // 本地表写入失败
				conn.rollback();
				return result;
			}
			result = this.saveToIndex(conn);			
			conn.commit();
			
		}catch(Exception e){
			e.printStackTrace();
			// A failing rollback is ignored; if only commit threw, result still holds
			// saveToIndex's value and that is returned.
			try {
				conn.rollback();
			} catch (SQLException e1) {
			}
		}finally{
			// The finally block also runs after the early return on a negative id, so the
			// connection is closed on every path.
			if(conn != null){
				conn.close(); 	
				conn = null;
			}
		}
		return result;
	
	}

	public int getNode_id() {
		return node_id;
	}

	public void setNode_id(int node_id) {
		this.node_id = node_id;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getKeyword_group_id() {
		return keyword_group_id;
	}

	public void setKeyword_group_id(int keyword_group_id) {
		this.keyword_group_id = keyword_group_id;
	}

	public IConn getConn() {
		return conn;
	}

	public void setConn(IConn conn) {
		this.conn = conn;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Writes the node to the subclass's own table on saveNode's connection and returns the new id;
	 * a negative value makes saveNode roll back.
	 */
	abstract protected int saveToLocal(IConn conn);
	
	
	
    /**
     * This and each static method below add no logic of their own: they return what the matching
     * repository method returns and pass its exceptions through.
     */
    public static int deleteNode(int uid) throws IOException {
		return repository.deleteNode(uid);
	}

    public static List<Integer> deleteNode(Iterable<Integer> uids) throws IOException {
    	return repository.deleteNode(uids);    	
    }
    
    public static boolean deleteNode(String table, int uid) {
    	return repository.deleteNode(table, uid);
    }
    
    public static int addNode(String table, NodeData node) throws IOException {
    	return repository.addNode(table, node);
    }

    public static List<Integer> addNode(String table, Iterable<NodeData> nodes) throws IOException {
    	return repository.addNode(table, nodes);
    }
    
    public static int updateNode(int nid, NodeData node) throws IOException {
    	return repository.updateNode(nid, node);
    }
    
    public static NodeData getNode(int nid) throws IOException {
    	return repository.getNode(nid);
    }

    public static int addCategory(String name, String desc, String category) {
    	return repository.addCategory(name, desc, category);
    }

    public static int duplicateCategory(String name, String desc, String category, String category_dup) {
		return repository.duplicateCategory(name, desc, category, category_dup);
    	
    }
    
    public static int deleteCategory(String name) {
    	return repository.deleteCategory(name);
    }
    
	public static int deleteCategory(final int id) {
		return repository.deleteCategory(id);
	}

	public static int mergeCategory (final String category, final String categoryMerged) {
		return repository.mergeCategory(category, categoryMerged);
	}
    public static int addNodeCategory(String subID,String category){
		return repository.addNodeCategory(subID, category);
    }

	public static int deleteNodeCategory(final String subID, final String category) {
		return repository.deleteNodeCategory(subID, category);
	}

	public static int updateNodeCategory (final String subID, final String oldCategory, final String newCategory) {
		return repository.updateNodeCategory(subID, oldCategory, newCategory);
	}
    
    public static List<SubNode> listSubTables(String category) {
    	return repository.listSubTables(category);
    }
    
    public static List<String> getAliases(String category) {
    	return repository.getAliases(category);
    }
    
    public static int addNodeTable(String alias,String tName,int dimension,int attr_gid,String type,String category) {
    	return repository.addNodeTable(alias,tName,dimension,attr_gid,type,category);
    }
    
    public static List<Map<String, String>> getAllAttributeGroups() {
		return repository.getAllAttributeGroups();
    }
    
    public static Map<Integer, List<String>> getAttrNamesByNid(List<Integer> nids) {
    	return repository.getAttrNamesByNid(nids);
    }
    
    public static Set<String> getAttrNameSet(List<Integer> ids) {
    	return repository.getAttrNameSet(ids);
    }
    
    public static Map<String, List<String>> getWordsInNode(Set<String> keyWords) {
    	return repository.getWordsInNode(keyWords);
    }
    
    public static List<String> getNodeDescByAlias(String alias) {
    	return repository.getNodeDescByAlias(alias);
    }
}
