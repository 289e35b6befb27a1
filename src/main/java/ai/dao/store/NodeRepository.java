/*
 * Maps graph vertices onto relational tables. Each vertex has a global uid row in ai_unindex_node
 * that points to a sub table registered in ai_subindex_node and to the row's node_id inside that
 * table, and each sub table's columns come from an attribute group. Most public methods open their
 * own Conn, switch off auto-commit, call a delegate or private helper that works on that
 * connection without committing, and then commit or roll back and close. Adds and updates also
 * keep a UniHash join entry per uid, hybrids own bitmap group rows of child uids, and sets own
 * ordered bitmap set rows. Category methods link sub tables to category groups and keep each
 * group's dimension in step.
 */
package ai.dao.store;

import ai.core.AiGlobalCore;
import ai.dao.AiData;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.MissedNodeMapper;
import ai.exception.ServiceErrorCode;
import ai.index.AiTextDictionary;
import ai.index.BaseIndex;
import ai.index.DictZindex;
import ai.index.QuickZindex;
import ai.index.subindex.SubIndexInfo;
import ai.index.subindex.impl.SubCategory;
import ai.index.subindex.impl.SubDict;
import ai.index.subindex.impl.SubNode;
import ai.index.unindex.BaseUnindex;
import ai.index.unindex.UniIndexInfo;
import ai.index.unindex.impl.UniDict;
import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniHashEntry;
import ai.index.unindex.impl.UniNode;
import ai.mapping.bitmap.BaseBitmap;
import ai.mapping.bitmap.impl.BitAttribute;
import ai.mapping.bitmap.impl.BitCategory;
import ai.mapping.bitmap.impl.BitGroup;
import ai.mapping.bitmap.impl.BitSet;
import ai.mapping.meta.impl.Attributes;
import ai.mr.IMapper;
import ai.mr.IRContainer;
import ai.mr.IReducer;
import ai.mr.container.DataCleanContainer;
import ai.mr.reduce.QueryReducer;
import ai.utils.StrUtil;
import ai.utils.StringUtils;
import ai.utils.UniHashUtils;
import ai.vertex.BaseVertex;
import ai.vertex.hybrid.BaseHybrid;
import ai.vertex.hybrid.impl.DefaultHybridImpl;
import ai.vertex.node.NodeData;
import ai.vertex.node.impl.DefaultNodeImpl;
import ai.vertex.set.impl.DefaultSetImpl;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
import java.util.regex.Pattern;

/**
 * 节点仓库。 中间层
 */
public class NodeRepository {

	// for debug
	private static boolean _DEBUG_SAMPLE = false;
	// for debug
	
	private static final String Index_Table_Name ="ai_unindex_node";
	/**
	 * Metadata table names are concatenated straight into SQL text. Index_Table_Name names the
	 * global uid table, whose rows hold nid, sub_node_table_index, sub_id_in_table,
	 * sub_aspect_table_joins and comments.
	 */
	private static final String META_ATTR_TABLE_NAME = "ai_meta_attribute";
	private static final String SUBINDEX_TABLE_NAME = "ai_subindex_node";
	private static final String BITMAP_GROUP_TABLE_NAME = "ai_bitmap_group";
	private static final String BITMAP_SET_TABLE_NAME ="ai_bitmap_set";
	// MySQL 未加引号的标识符允许的字符
	private static final Pattern SQL_IDENTIFIER = Pattern.compile("[0-9a-zA-Z$_\\u0080-\\uFFFF]+");
	/**
	 * Hash join store for vertices. Adds, updates and deletes pass it the same connection that is
	 * committed or rolled back afterwards, so its change belongs to the same unit of work as the
	 * node rows.
	 */
	private UniHash hashRepo;
	/**
	 * Used only by deleteSetDelegate, which drops a uid from its set rows before the node itself
	 * is deleted.
	 */
	private BitSet bitSet;

	/**
	 * Each repository gets its own UniHash and BitSet helpers, whereas nodeCache is static and
	 * shared by all instances.
	 */
	public NodeRepository(){
		hashRepo = new UniHash();
		bitSet = new BitSet();
	}

	/**
	 * Deletes one vertex in its own transaction and returns either the uid or the error code from
	 * deleteNodeDelegate (TARGET_NOT_FOUND or ALIAS_DOES_NOT_EXIST). A SQLException rolls back the
	 * row, index and hash deletions together and is rethrown as IOException.
	 */
	public int deleteNode(int uid) throws IOException {
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			uid = deleteNodeDelegate(conn, uid);
			conn.commit();
			return uid;
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				System.err.println("Failed to rollback");
				e1.printStackTrace();
			}
			throw new IOException(e);
		} finally {
			conn.close();
		}
	}
	
	/**
	 * delete by node_id 
	 * @param table
	 * @param nid
	 * @return
	 */
	public boolean deleteNode(String table, int nid){
		// Removes rows by node_id directly from the named sub table and does not touch the uid
		// index, the hash entry or nodeCache. A name that fails isSqlIdentifier returns false
		// before any connection is opened. Every exception is caught and rolled back, so false
		// means either that no row matched or that the delete failed.
		boolean flag = false;
		if (!isSqlIdentifier(table))
			return flag;
		IConn conn = new Conn();
		PreparedStatement ps = null;
		String sql = new StringBuilder("delete from ").append(table).append(" where node_id=?").toString();
		try {
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nid);
			flag = ps.executeUpdate()>0?true :false;
			conn.commit();
		}catch(Exception e){
			try {
				conn.rollback();
			} catch (SQLException e1) {
				System.err.println("Failed to rollback");
				e1.printStackTrace();
			}
			e.printStackTrace();
			return flag;
		}finally {
			BaseIndex.closeConnection(ps,conn);
		}
		return flag;
	}

	/**
	 * Deletes every uid in one transaction. Per-uid error codes are collected in input order and
	 * do not stop the loop, but a SQLException rolls back all deletions made so far in the batch.
	 */
	public List<Integer> deleteNode(Iterable<Integer> uids) throws IOException {
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			List<Integer> results = new LinkedList<Integer>();
			int status;
			for (int u : uids) {
				status = deleteNodeDelegate(conn, u);
				results.add(status);
			}
			conn.commit();
			return results;
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			throw new IOException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * Resolves the alias to its sub table and finds the node_id of the first row with exactly this
	 * name. It maps that node_id to a uid and reloads the vertex through getNode(int), which opens
	 * a second connection. An unknown alias or name yields null.
	 */
	public NodeData getNodeByName(String dataset, String name) throws IOException {
		IConn conn = new Conn();
		try {
			// dataset为表的别名
			SubIndexInfo subInfo = getSubIndexInfo(dataset, conn);
			if (subInfo == null) {
				return null;
			}
			int uid = checkIfVertexExists(subInfo.getTableName(), name, subInfo.getSubID(), conn);
			if (uid == -1)
				return null;
			return getNode(uid);
		} catch (SQLException | IOException e) {
			throw new IOException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * Adds one node and its hash join entry in one transaction. A positive result with no hash
	 * entry yet is kept. An error code leads to rollback, and so does a uid that already has an
	 * entry, because addNodeDelegate returns the existing uid for a duplicate name. In both cases
	 * the result is still written into nodeData and returned.
	 */
	public int addNode(String alias, NodeData nodeData) throws IOException {
		IConn conn = new Conn();
		int result = ServiceErrorCode.FAILED_TO_ADD;
		try {
			conn.setAutoCommit(false);
			result = addNodeDelegate(conn, alias, nodeData);
			if (result > 0 && hashRepo.findByUid(result) == null){
				hashRepo.nonCommitAdd(conn, UniHashUtils.generateJoinEntry(result));
			}else
				conn.rollback();
			nodeData.setUID(result); // 将生成的uid放入NodeData
			conn.commit();
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				System.out.println("Failed to rollback");
			}
			throw new IOException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * Unlike deleteNode(Iterable), this commits after each node, so every node is its own
	 * transaction. A rollback for one entry discards only that node's work. A SQLException rolls
	 * back only the node in progress, and earlier nodes stay committed. The list holds each node's
	 * uid or error code in input order.
	 */
	public List<Integer> addNode(String alias, Iterable<NodeData> nodes) throws IOException {
		IConn conn = new Conn();
		try {

			conn.setAutoCommit(false);
			List<Integer> results = new LinkedList<Integer>();
			int status;
			for (NodeData n : nodes) {
				status = addNodeDelegate(conn, alias, n);
				results.add(status);
				if (status > 0 && hashRepo.findByUid(status) == null){
					hashRepo.nonCommitAdd(conn, UniHashUtils.generateJoinEntry(status));
				}else
					conn.rollback();
				conn.commit();
			}
			return results;
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			throw new IOException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * Updates the sub-table columns that nodeData carries and the index comment, then refreshes
	 * the hash join entry. The returned value, either the nid or an error code, is also stored in
	 * nodeData through setUID.
	 */
	public int updateNode(int nid, NodeData nodeData) throws IOException {
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			nid = updateNodeDelegate(conn, nid, nodeData);
			if (nid > 0) {
				hashRepo.nonCommitUpdate(conn, UniHashUtils.generateJoinEntry(nid));
			} else
				conn.rollback();
			// 将更新后的nid放入NodeData中
			nodeData.setUID(nid);
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				System.err.println("Cannot Rollback");
			}
			throw new IOException(e);
		} finally {
			conn.close();
		}
		return nid;
	}

	/**
	 * 查询一个顶点。
	 * 
	 * @throws IOException
	 */
	public NodeData getNode(int nid) throws IOException {
		// Opens a connection just for this lookup. Several callers invoke it while they hold their
		// own transaction, so the read runs on a separate connection from theirs.
		IConn conn = new Conn();
		NodeData result = getNode(nid, conn);
		conn.close();
		return result;
	}

	/**
	 * 根据nid获取一个顶点
	 * 
	 * @param nid
	 * @return
	 * @throws IOException
	 */
	public NodeData getNode(int nid, IConn conn) throws IOException {
		// Flattens a vertex into NodeData: uid, name, desc and aspect joins, plus gid for hybrid
		// vertices so that hybrid callers can read back their bitmap group. Returns null when
		// getVertex finds no index row, no sub table or no class it can construct.
		BaseVertex vertex = getVertex(nid, conn);
		if (vertex != null) {
			NodeData nd = new NodeData();
			nd.setUID(vertex.getUid());
			nd.setName(vertex.getName());
			nd.setDesc(vertex.getDesc());
			nd.setSubAspectJoins(vertex.getSubAspectJoin());
			if (vertex instanceof BaseHybrid) {
				BaseHybrid hybrid = (BaseHybrid) vertex;
				nd.set("gid", hybrid.getGid());
			}
			return nd;
		}
		return null;
	}

	/**
	 * 获取一个顶点。
	 * 
	 * @throws IOException
	 */
	public NodeData getNode(String tableName, int nodeId, Map<String, AttributeInfo> attributes, IConn conn)
			throws IOException {
		// Reads one raw row from a sub table and copies every attribute except node_id as a
		// string. If several rows matched, the last one read would win. A rejected table name or a
		// missing row gives null.
		if (!isSqlIdentifier(tableName))
			return null;
		String sql = new StringBuilder("select * from ").append(tableName).append(" where node_id = ").append(nodeId)
				.toString();
		ResultSet rs = null;
		NodeData nd = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				nd = new NodeData();
				for (AttributeInfo info : attributes.values()) {
					if (info.getName().equals("node_id"))
						continue;
					nd.set(info.getName(), rs.getString(info.getName()));
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			BaseIndex.closeConnection(rs);
		}
		return nd;
	}

	/**
	 * 根据uid返回一个节点
	 * 
	 * @param uid
	 * @return
	 * @throws IOException
	 */
	public BaseVertex getVertex(int uid) throws IOException {
		IConn conn = new Conn();
		BaseVertex result = getVertex(uid, conn);
		conn.close();
		return result;
	}

	/**
	 * Resolves a uid in two index hops. The uid row gives the sub table id and the row id inside
	 * that table, and the sub table row gives the class name and alias. instantiateVertex builds
	 * the object and the index values are copied onto it. Any missing step returns null instead of
	 * throwing.
	 */
	public BaseVertex getVertex(int uid, IConn conn) throws IOException {
		try {
			BaseVertex result = null;
			UniIndexInfo uniInfo = getUniIndexInfo(uid, conn); // 获取索引表
			if (uniInfo == null)
				return result;
			SubIndexInfo subInfo = getSubIndexInfo(uniInfo.getSub_id(), conn);
			// 表示子表不存在
			if (subInfo == null)
				return result;
			result = instantiateVertex(subInfo, uniInfo);
			// 将索引表中的信息放入顶点中
			if (result != null) {
				result.setUid(uid);
				result.setSubAspectJoin(uniInfo.getSubAspectJoin());
				result.setAlias(subInfo.getAlias());
				// setSubId receives the node_id inside the sub table, while setSubIndex receives
				// the sub table id itself.
				result.setSubId(uniInfo.getIDInTable());
				result.setSubIndex(subInfo.getSubID());
			}
			return result;
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * 由于这个函数使用了自己的连接，所以一定要在抛出异常后把conn进行close()
	 * 
	 * @param uid
	 * @return
	 * @throws IOException
	 * @throws SQLException
	 */
	public BaseVertex probeVertex(int uid) throws IOException, SQLException {
		// Performs the same two-hop lookup as getVertex on its own connection. getMissedNode uses
		// it as the fallback path for deleteHybridDelegate.
		IConn conn = new Conn();
		BaseVertex result = null;
		UniIndexInfo uniInfo = getUniIndexInfo(uid, conn); // 获取索引表
		SubIndexInfo subInfo = uniInfo == null ? null : getSubIndexInfo(uniInfo.getSub_id(), conn);
		conn.close(); // 有可能子表无法创建特定顶点对象，所以先将conn关闭，防止占用资源
		// 表示索引或子表不存在
		if (subInfo == null)
			return result;
		result = instantiateVertex(subInfo, uniInfo);
		// 将索引表中的信息放入顶点中
		if (result != null) {
			result.setUid(uid);
			result.setSubAspectJoin(uniInfo.getSubAspectJoin());
			result.setAlias(subInfo.getAlias());
			result.setSubId(uniInfo.getIDInTable());
			result.setSubIndex(subInfo.getSubID());
		}
		return result;
	}

	/**
	 * 查询所有属于同一种树状类型（Category）的节点
	 * 
	 * @param category
	 * @return
	 */
	public Collection<Integer> findNodesByCategory(String category) {
		// Turns the category name into a group id through SubCategory, the group id into sub table
		// ids through BitCategory, and those into the uids of the tables through the cached
		// findNodesBySubID. A SQLException is only printed, and the empty set is returned.
		Collection<Integer> result = new HashSet<>();
		int gid = new SubCategory().getGIDByName(category);
		List<Integer> subIDList = new BitCategory().getSubIDByGID(gid);
		try (IConn conn = new Conn()) {
			result = findNodesBySubID(conn, subIDList);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Debug sampling keeps at most _CACHE_SIZE (10 * 4096 = 40960) uids, taken from an
		// ArrayList copy in the set's iteration order. For example, 50000 uids become the first
		// 40960.
		if (_DEBUG_SAMPLE) {
			int _SAMPLE_SIZE = _CACHE_SIZE;
			_SAMPLE_SIZE = Math.min(_SAMPLE_SIZE, result.size());
			result = new ArrayList<Integer>(result).subList(0, _SAMPLE_SIZE);
		}

		return result;
	}

	/**
	 * 查询一个表（一个subIndex的表）中的所有节点
	 * 
	 * @param alias
	 * @return
	 * @throws IOException
	 */
	public Collection<Integer> findNodesByAlias(String alias) throws IOException {
		// An unknown alias gives an empty set. Otherwise its single sub table id goes through the
		// same cache that category lookups use.
		IConn conn = new Conn();
		try {
			SubIndexInfo subInfo = getSubIndexInfo(alias, conn);
			if (subInfo == null)
				return new HashSet<>();
			return findNodesBySubID(conn, Arrays.asList(subInfo.getSubID()));
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * Scans the whole uid index without using the cache. A SQLException is printed, and whatever
	 * was read so far is returned.
	 */
	public Collection<Integer> findNodes() {
		Set<Integer> result = new HashSet<>();
		IConn conn = new Conn();
		try {
			String sql = "SELECT nid from " + Index_Table_Name;
			ResultSet rs = conn.executeQuery(sql);
			while (rs.next()) {
				result.add(rs.getInt("nid"));
			}
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
		return result;
	}

	// /////////////////////////////////////////////////
	// 节点迁移逻辑
	// /////////////////////////////////////////////////

	public void migrateNodesByAlias(Map<Integer, String> targets) throws IOException {
		// Moves each uid to the table of its target alias in one transaction. A SQLException or
		// IOException from any entry rolls back every move. If the rollback itself fails, that
		// failure is rethrown in place of the original error.
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			for (Map.Entry<Integer, String> e : targets.entrySet()) {
				migrateOneNode(e.getKey(), e.getValue(), conn);
			}
			conn.commit();
		} catch (SQLException | IOException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				throw new IOException(e1);
			}
			throw new IOException(e);
		} finally {
			conn.close();
		}
	}

	// /////////////////////////////////////////////////
	// Hybrid逻辑
	// /////////////////////////////////////////////////

	public int defineHybrid(String alias, NodeData nodeData, Iterable<Integer> childNodes) throws IOException {
		// Creates or reuses a hybrid over the given children. A positive uid without a hash entry
		// gets one, and an existing entry is left as it is. A non-positive result rolls back the
		// group rows and node written by defineHybridDelegate. Returns the uid or the error code.
		int result = ServiceErrorCode.FAILED_TO_ADD;
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			result = defineHybridDelegate(conn, alias, nodeData, childNodes);
			if (result > 0) {
				if(hashRepo.findByUid(result) == null)
					hashRepo.nonCommitAdd(conn, UniHashUtils.generateJoinEntry(result));
			}else
				conn.rollback();
			conn.commit();
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			conn.close();
		}
		return result;
	}

	/**
	 * 根据Hybrid的uid删除一个Hybrid，及其Hybrid表中的record以及GroupItem
	 * 
	 * @param uid
	 * @return
	 * @throws IOException
	 */
	public int deleteHybrid(int uid) throws IOException {
		// Reads the hybrid's gid first through getNode, which uses its own connection, and then
		// deletes the node. Only after a successful node delete does it remove the group rows, so
		// a failed node delete leaves the group untouched.
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			NodeData hybridData = getNode(uid);
			if (hybridData == null)
				return ServiceErrorCode.TARGET_NOT_FOUND;
			int gid = hybridData.get("gid", Integer.class);
			uid = deleteNodeDelegate(conn, uid);
			if (uid < 0) {
				conn.rollback();
				return uid;
			}
			deleteGroup(gid, conn);
			hashRepo.nonCommitDelete(conn, uid);
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new IOException(e);
		} finally {
			conn.close();
		}
		return uid;
	}

	/**
	 * 使用传入的conn删除节点，不提交事务
	 * 
	 * @param conn
	 * @param uid
	 * @throws SQLException
	 */
	public int deleteNodeDelegate(IConn conn, int uid) throws SQLException {
		// With an index row and a registered sub table, deletes the sub-table row, the index row
		// and the hash entry. It then evicts that table's uid list from nodeCache so the next
		// lookup reloads it. Returns the uid, ALIAS_DOES_NOT_EXIST when the sub table is gone, or
		// TARGET_NOT_FOUND when the uid has no index row.
		UniIndexInfo nodeTableInfo = getUniIndexInfo(uid, conn);
		if (nodeTableInfo != null) {
			// 根据nodeTableInfo删除其真实对应表中的信息
			SubIndexInfo subInfo = getSubIndexInfo(nodeTableInfo.getSub_id(), conn);
			if (subInfo == null) {
				return ServiceErrorCode.ALIAS_DOES_NOT_EXIST;
			}
			deleteNodeData(subInfo.getTableName(), uid, nodeTableInfo.getIDInTable(), conn);
			hashRepo.nonCommitDelete(conn, uid);
			nodeCache.remove(subInfo.getSubID());
			return uid;
		} else {
			return ServiceErrorCode.TARGET_NOT_FOUND;
		}
	}

	/**
	 * 注意业务上的锁（路径）问题，在这里进行delete Set操作不可以删除set内部的某一个node
	 * 
	 * @param conn
	 * @param uid
	 * @return
	 * @throws SQLException
	 */
	public int deleteSetDelegate(IConn conn, int uid) throws SQLException {
		// Removes the uid from its set bitmap before deleting the node. On a negative code from
		// either step, it rolls back the caller's connection itself and returns that code.
		// Otherwise it returns the uid without committing.
		int returnCode = bitSet.deleteNodeFromSet(uid, conn);
		if (returnCode < 0) {
			conn.rollback();
			return returnCode;
		}
		returnCode = deleteNodeDelegate(conn, uid);
		if (returnCode < 0) {
			conn.rollback();
			return returnCode;
		}
		return uid;
	}

	/**
	 * Unlike deleteHybrid, this deletes the group rows before the node. When getNode cannot build
	 * the vertex, it retries through getMissedNode and probeVertex. IOExceptions from those
	 * lookups are rethrown as SQLException, so callers handle a single exception type.
	 */
	public int deleteHybridDelegate(IConn conn, int uid) throws SQLException {
		try {
			NodeData hybridData = getNode(uid);
			// 节点无法正常获取时，尝试探测缺失的节点
			if (hybridData == null) {
				hybridData = getMissedNode(uid);
				if (hybridData == null)
					return ServiceErrorCode.TARGET_NOT_FOUND;
			}
			int gid = hybridData.get("gid", Integer.class);
			deleteGroup(gid, conn);
			uid = deleteNodeDelegate(conn, uid);
			if (uid < 0) {
				conn.rollback();
				return uid;
			}
			hashRepo.nonCommitDelete(conn, uid);
		} catch (IOException e) {
			throw new SQLException(e);
		}
		return uid;
	}

	/**
	 * for 概念指针穿透的Node记录
	 * @param nid
	 * @return
	 * @throws IOException
	 * @throws SQLException
	 */
	public NodeData getMissedNode(int nid) throws IOException, SQLException {
		// Flattens the vertex the same way as getNode(int, IConn), but builds on probeVertex so
		// its connection is released before instantiation.
		BaseVertex vertex = probeVertex(nid);
		if (vertex != null) {
			NodeData nd = new NodeData();
			nd.setUID(vertex.getUid());
			nd.setName(vertex.getName());
			nd.setDesc(vertex.getDesc());
			nd.setSubAspectJoins(vertex.getSubAspectJoin());
			if (vertex instanceof BaseHybrid) {
				BaseHybrid hybrid = (BaseHybrid) vertex;
				nd.set("gid", hybrid.getGid());
			}
			return nd;
		}
		return null;
	}

	/**
	 * Replaces the child list of an existing hybrid while keeping its gid. The group rows are
	 * deleted and rewritten with the new uids. Name, desc and comments are regenerated only where
	 * nodeData leaves them null. A child uid that resolves to no vertex throws
	 * IllegalArgumentException.
	 */
	public int updateHybrid(int uid, NodeData nodeData, Iterable<Integer> uids) throws IOException {
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			NodeData hybridNode = getNode(uid);
			if (hybridNode == null)
				return ServiceErrorCode.TARGET_NOT_FOUND;
			// A null gid, as for any vertex that getNode did not give one, returns
			// INVALID_PARAMETER.
			Integer gid = hybridNode.get("gid", Integer.class);
			if (gid == null)
				return ServiceErrorCode.INVALID_PARAMETER;
			deleteGroup(gid, conn); // 进行更新，所以先把原先的gid删除
			new BitGroup().addGroup(gid, Lists.newArrayList(uids), conn);
			List<BaseVertex> childNodes = new LinkedList<>();
			// Loads the children one by one through getVertex(int), each on its own connection, to
			// feed generateHybridNode.
			for (Integer i : uids) {
				BaseVertex v = getVertex(i);
				if (v == null)
					throw new IllegalArgumentException("Invalid UIDs for Hybrid");
				childNodes.add(v);
			}
			generateHybridNode(nodeData, childNodes);
			int result = updateNodeDelegate(conn, uid, nodeData);
			if (result > 0)
				hashRepo.nonCommitUpdate(conn, UniHashUtils.generateJoinEntry(result));
			conn.commit();
			return result;
		} catch (SQLException | IOException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new IOException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * 遍历所有供查询信息的表。
	 * 
	 * @param vertexKey
	 * @return 如果记录符合查询条件，则记录其uid
	 * @throws IOException
	 */

	public List<Integer> find(String vertexKey) throws IOException {
		// Searches in two phases. First a LIKE '%key%' on name or desc runs in every table found
		// by getTablesWithNameAndDesc, collecting pairs of sub table id and node_id. Then one
		// index lookup per pair turns it into a uid, and pairs without an index row are dropped.
		// Tables are visited in HashMap order, so results are not grouped by table name.
		List<Integer> uidResults = new LinkedList<>();
		IConn conn = new Conn();
		try {
			Map<String, Integer> map = getTablesWithNameAndDesc(conn);
			List<SearchResult> queryResults = new ArrayList<>();
			for (Map.Entry<String, Integer> entry : map.entrySet()) {
				String sql = new StringBuilder("select node_id from ").append(entry.getKey())
						.append(" WHERE name LIKE ? OR `desc` LIKE ?").toString();
				// The key is bound as a LIKE pattern, so % and _ inside it keep their wildcard
				// meaning. For example, "cat" becomes "%cat%", which also matches a name such as
				// "concatenate".
				String pattern = new StringBuilder("%").append(vertexKey).append("%").toString();

				int sub_id = entry.getValue();
				// 查询结果的ResultSet中只包括node_id一个属性
				PreparedStatement likePs = conn.prepareStatement(sql);
				likePs.setString(1, pattern);
				likePs.setString(2, pattern);
				ResultSet set = likePs.executeQuery();
				while (set.next()) {
					SearchResult searchResult = new SearchResult();
					int nodeID = set.getInt(1);
					searchResult.setNodeID(nodeID);
					searchResult.setSubID(sub_id);
					queryResults.add(searchResult);
				}
				BaseIndex.closeConnection(set, likePs);
			}
			for (SearchResult sr : queryResults) {
				int sub_id = sr.getSubID(), node_id = sr.getNodeID();
				String sql = "select nid from " + Index_Table_Name + " where sub_node_table_index=? and sub_id_in_table=?";
				PreparedStatement ps = conn.prepareStatement(sql);
				ps.setInt(1, sub_id);
				ps.setInt(2, node_id);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					uidResults.add(rs.getInt(1));
				}
				BaseIndex.closeConnection(rs, ps);
			}
			return uidResults;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new IOException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * 根据表的别名，查询其所有属性。
	 * 
	 * @param alias
	 * @return <p>
	 *         key为属性名，value为类型（int，String）。
	 *         </p>
	 * @throws IOException
	 */

	public Map<String, String> getAttributeInfo(String alias) throws IOException {
		// Maps each attribute of the alias's group to a coarse type name. int and bigint become
		// "int", varchar and text become "String", and any other SQL type becomes an empty string.
		// An unknown alias or an empty group gives an empty map.
		IConn conn = new Conn();
		try {
			Map<String, String> result = new HashMap<>();
			SubIndexInfo subIndexInfo = getSubIndexInfo(alias, conn);
			if (subIndexInfo == null) {
				return result;
			}
			Map<String, AttributeInfo> attrInfo = getAttributes(subIndexInfo.getAttributeGroup(), conn);
			if (attrInfo.size() == 0) {
				return result;
			}
			// 将类型包装
			for (Map.Entry<String, AttributeInfo> e : attrInfo.entrySet()) {
				String type = e.getValue().getType();
				String type_new = "";
				switch (type) {
					case "int":
						type_new = "int";
						break;
					case "bigint":
						type_new = "int";
						break;
					case "varchar":
						type_new = "String";
						break;
					case "text":
						type_new = "String";
						break;
				}
				result.put(e.getKey(), type_new);
			}
			return result;
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			BaseIndex.closeConnection(conn);
		}
	}

	/**
	 * 给定alias, 将NodeData集合加入到对应表中。
	 * 
	 * @param alias
	 * @param setData
	 * @return
	 * @throws IOException
	 */
	public List<Integer> addSet(String alias, List<NodeData> setData) throws IOException {
		// All members share one new set id, MAX(sid)+1 from ai_bitmap_set. For an empty table this
		// is 1, since SQL NULL reads as 0. The id is written into each node's "sid" attribute,
		// which survives only if the table's attribute group defines it. The first negative status
		// rolls everything back and returns a one-element list holding that code.
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			int nextSet = maxSetSid(conn) + 1;
			int status;
			List<Integer> uids = new LinkedList<>();
			// 原子性操作
			for (NodeData nd : setData) {
				nd.set("sid", nextSet);
				status = addNodeDelegate(conn, alias, nd);
				if (status < 0) {
					uids.clear();
					uids.add(status);
					conn.rollback();
					return uids;
				}
				uids.add(status);
			}
			// Set rows get seq_index 1..n in the order of setData and dimension n. For example,
			// three members are stored as (sid, uid, 3, 1), (sid, uid, 3, 2) and (sid, uid, 3, 3).
			addBitmapSet(uids, nextSet, conn);
			// A second pass rejects any non-positive uid with FAILED_TO_ADD and adds missing hash
			// entries. A member whose name already existed reuses that uid, which may already have
			// an entry.
			for (Integer i : uids) {
				if (i <= 0) {
					// 回滚一切
					conn.rollback();
					uids.clear();
					uids.add(ServiceErrorCode.FAILED_TO_ADD);
					return uids;
				}
				if (hashRepo.findByUid(i) == null)
					hashRepo.nonCommitAdd(conn, UniHashUtils.generateJoinEntry(i));
			}
			conn.commit();
			return uids;
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new IOException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * 获取一个集合的所有NodeData
	 * 
	 * @param sid
	 * @return
	 * @throws IOException
	 */
	public List<NodeData> getSet(int sid) throws IOException {
		// Members come back in seq_index order. Each is loaded through getNode(int) on a separate
		// connection, and a uid that no longer resolves adds a null element.
		List<NodeData> result = new LinkedList<NodeData>();
		IConn conn = new Conn();
		try {
			for (Integer i : getBitmapSet(sid, conn))
				result.add(getNode(i));
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new IOException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * 查询子节点属于的分表
	 * 
	 * @param nid
	 * @return
	 */
	public String getSubNodeTable(int nid) {
		IConn conn = new Conn();
		String tableName = getSubNodeTable(nid, conn);
		BaseIndex.closeConnection(conn);
		return tableName;
	}

	/**
	 * Element 0 of the UniNode lookup is used as the sub table index whose name SubNode returns.
	 * getDescByUid also binds element 1 as the node_id.
	 */
	public String getSubNodeTable(int nid, IConn conn) {

		int[] subNode = new UniNode().getSubNodeTableInfo(nid, conn);
		return SubNode.getTableName(subNode[0], conn);
	}

	/**
	 * 查询子节点的描述
	 * 
	 * @param nid
	 * @return
	 */
	public String getDescByUid(int nid) {
		IConn conn = new Conn();
		String desc = getDescByUid(nid, conn);
		BaseIndex.closeConnection(conn);
		return desc;
	}

	/**
	 * Reads the desc of the uid's row in its sub table. Returns null when there is no row or on a
	 * SQLException, which is only printed. With more than one row, the last one wins.
	 */
	public String getDescByUid(int nid, IConn conn) {
		int[] subNode = new UniNode().getSubNodeTableInfo(nid, conn);
		String tableName = SubNode.getTableName(subNode[0], conn);
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = new StringBuilder("select `desc` from ").append(tableName).append(" where node_id = ?").toString();
		String desc = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, subNode[1]);
			rs = ps.executeQuery();
			while (rs.next()) {
				desc = rs.getString(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps);
		}
		return desc;
	}

	/**
	 * 查询关键字所在描述中的节点
	 * 
	 * @param keywordSet
	 * @return
	 */

	public Map<String, Set<Integer>> getNidByKeywords(Set<String> keywordSet) {
		// For each keyword, reduces the text with StringUtils.toPureText and splits it into
		// dictionary words, then maps those to dictionary ids with SubDict. It unions the node ids
		// that QuickZindex holds for each id. A keyword with no matches gets an empty set. A
		// SQLException stops the loop, and the keywords finished so far are returned.
		IConn conn = new Conn();
		Map<String, Set<Integer>> nidMap = new HashMap<>();
		try {
			for (String keyword : keywordSet) {
				// 将关键字编码
				Set<String> dictwordSet = StringUtils.splitToWords(StringUtils.toPureText(keyword, 3));
				String[] dictwords = dictwordSet.toArray(new String[dictwordSet.size()]);
				Set<Integer> didSet = new SubDict().getWordDidSet(dictwords, conn);
				Set<Integer> nidSet = new HashSet<>();
				for (int did : didSet)
					nidSet.addAll(new QuickZindex().getNidByDid(did, conn));
				nidMap.put(keyword, nidSet);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(conn);
		}
		return nidMap;
	}

	/**
	 * 添加一个树状类型
	 * 
	 * @param name
	 * @param desc
	 * @param categoryClass
	 * @return
	 */

	public int addCategory(String name, String desc, String categoryClass) {

		// Creates a category with a fresh group id from SubCategory.nextGroupID, stored as its
		// decimal string. A name that already exists gives IS_EXIT, and a negative group id gives
		// FAILED_TO_ADD. Returns the new cid. Any SQLException is reported as FAILED_TO_ADD after
		// rollback.
		SubCategory subCategory = new SubCategory();
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			if (subCategory.isCategoryExit(name, conn)) {
				conn.rollback();
				return ServiceErrorCode.IS_EXIT;
			}
			int gid = subCategory.nextGroupID(conn);
			if (gid < 0) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_ADD;
			}
			int cid = subCategory.addCategory(name, Integer.toString(gid), desc, categoryClass, conn);
			conn.commit();
			return cid;
		} catch (SQLException e) {
			try {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_ADD;
			} catch (SQLException e1) {
				System.err.println("Failed to rollback");
				e1.printStackTrace();
				return ServiceErrorCode.FAILED_TO_ADD;
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * 复制一个树状类型
	 * 
	 * @param name
	 * @param desc
	 * @param categoryClass
	 * @param template
	 * @return
	 */
	public int duplicateCategory(String name, String desc, String categoryClass, String template) {
		// Creates a new category and links it to every sub table of the template category. It then
		// recomputes the new group's dimension and writes it to both the category record and the
		// bitmap record. The new category row is inserted before the template is looked up, so an
		// unknown template rolls that row back too. Returns the new cid or an error code.
		SubCategory subCategory = new SubCategory();
		BitCategory bitCategory = new BitCategory();
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			if (subCategory.isCategoryExit(name, conn)) {
				conn.rollback();
				return ServiceErrorCode.IS_EXIT;
			}
			// 获取GID
			int gid = subCategory.nextGroupID(conn);
			if (gid < 0) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_ADD;
			}
			// 添加Category
			int cid = subCategory.addCategory(name, Integer.toString(gid), desc, categoryClass, conn);

			int tempGid = subCategory.getGroupID(template, conn);
			if (tempGid < 0) {
				conn.rollback();
				return ServiceErrorCode.TARGET_NOT_FOUND;
			}

			List<Integer> subIDs = bitCategory.getSubIDByGID(tempGid, conn);
			if (subIDs == null) {
				conn.rollback();
				return ServiceErrorCode.TARGET_NOT_FOUND;
			}

			// 复制属于该树状结构的所有表
			for (int subID : subIDs) {
				if (!bitCategory.add(Integer.toString(subID), gid, conn)) {
					conn.rollback();
					return ServiceErrorCode.FAILED_TO_ADD;
				}
			}

			// The dimension is read only after all links are added, so it reflects the copied
			// tables.
			int dim = bitCategory.getDimension(gid, conn);
			if (dim < 0) {
				conn.rollback();
				return ServiceErrorCode.TARGET_NOT_FOUND;
			}
			if (!subCategory.updateDimension(gid, dim, conn) || !bitCategory.updateDimension(gid, dim, conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_MERGE;
			}
			conn.commit();
			return cid;
		} catch (SQLException e) {
			try {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_ADD;
			} catch (SQLException e1) {
				System.err.println("Failed to rollback");
				e1.printStackTrace();
				return ServiceErrorCode.FAILED_TO_ADD;
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * 删除一个树状类型(用名称删除)
	 * 
	 * @param name
	 * @return
	 */
	public int deleteCategory(String name) {
		// Removes the category row and, when bitmap links exist for its group, all of those links.
		// A category with no linked tables skips the second delete instead of failing on it.
		SubCategory subCategory = new SubCategory();
		BitCategory bitCategory = new BitCategory();
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			int gid = subCategory.getGroupID(name, conn);
			if (gid < 0) {
				conn.rollback();
				return ServiceErrorCode.TARGET_NOT_FOUND;
			}
			if (!subCategory.deleteCategory(name, conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_DELETE;
			}
			if (bitCategory.isExit(gid, conn) && !bitCategory.deleteAllByGID(Integer.toString(gid), conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_DELETE;
			}
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_DELETE;
			} catch (SQLException e1) {
				System.err.println("Failed to rollback");
				e1.printStackTrace();
				return ServiceErrorCode.FAILED_TO_DELETE;
			}
		} finally {
			conn.close();
		}
		return ServiceErrorCode.DELETE_SUCCESS;
	}

	/**
	 * 删除一个树状类型(用cid删除)
	 * 
	 * @param cid
	 * @return
	 */
	public int deleteCategory(int cid) {
		// Works like the name-based delete, but finds the group id through the category record for
		// cid.
		SubCategory subCategory = new SubCategory();
		BitCategory bitCategory = new BitCategory();
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			int gid = subCategory.getCategorieById(cid, conn).getGid();
			if (gid < 0) {
				conn.rollback();
				return ServiceErrorCode.TARGET_NOT_FOUND;
			}
			if (!subCategory.deleteCategory(cid, conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_DELETE;
			}
			if (bitCategory.isExit(gid, conn) && !bitCategory.deleteAllByGID(Integer.toString(gid), conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_DELETE;
			}
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_DELETE;
			} catch (SQLException e1) {
				System.err.println("Failed to rollback");
				e1.printStackTrace();
				return ServiceErrorCode.FAILED_TO_DELETE;
			}
		} finally {
			conn.close();
		}
		return ServiceErrorCode.DELETE_SUCCESS;
	}

	/**
	 * 将一个树状类型合并至另一树状类型
	 * 
	 * @param category
	 * @param categoryMerged
	 * @return
	 */
	public int mergeCategory(String category, String categoryMerged) {
		// Folds categoryMerged into category. Each table of the merged group is linked to the
		// target unless already linked, then the merged category and its links are deleted and the
		// target's dimension is recomputed. For example, target tables {1,2} and merged tables
		// {2,3} leave the target with {1,2,3} and remove the merged category.
		SubCategory subCategory = new SubCategory();
		BitCategory bitCategory = new BitCategory();

		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			int gid = subCategory.getGroupID(category, conn);
			int gidMerged = subCategory.getGroupID(categoryMerged, conn);
			if (gid < 0 || gidMerged < 0) {
				conn.rollback();
				return ServiceErrorCode.TARGET_NOT_FOUND;
			}
			// 获取要被合并的树状类型下的所有表
			List<Integer> subIDs = bitCategory.getSubIDByGID(gidMerged, conn);

			for (int subID : subIDs) {
				// The && short-circuits, so add runs only when the link is missing, and only a
				// failed add aborts the merge.
				if (!bitCategory.isExit(Integer.toString(subID), gid, conn) && !bitCategory.add(Integer.toString(subID), gid, conn)) {
					conn.rollback();
					return ServiceErrorCode.FAILED_TO_MERGE;
				}
			}
			// 将原先的gid移除
			if (!subCategory.deleteCategory(categoryMerged, conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_MERGE;
			}
			if (bitCategory.isExit(gidMerged, conn) && !bitCategory.deleteAllByGID(Integer.toString(gidMerged), conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_MERGE;
			}
			int dim = bitCategory.getDimension(gid, conn);
			if (!subCategory.updateDimension(gid, dim, conn) || !bitCategory.updateDimension(gid, dim, conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_MERGE;
			}
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_MERGE;
			} catch (SQLException e1) {
				System.err.println("Failed to rollback");
				e1.printStackTrace();
				return ServiceErrorCode.FAILED_TO_MERGE;
			}
		} finally {
			conn.close();
		}
		return ServiceErrorCode.MERGE_SUCCESS;
	}

	/**
	 * 某一节点添加一个树状类型
	 * 
	 * @param subID
	 * @param category
	 * @return
	 */
	public int addNodeCategory(String subID, String category) {
		// Links one sub table id, given as a string, to a category. An existing link gives
		// IS_EXIT. A successful add recomputes the group's dimension in both the category and
		// bitmap records.
		SubCategory subCategory = new SubCategory();
		BitCategory bitCategory = new BitCategory();
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			int gid = subCategory.getGroupID(category, conn);
			if (gid < 0) {
				conn.rollback();
				return ServiceErrorCode.TARGET_NOT_FOUND;
			}
			// 如果gid-subID 这组关系已经有了，则返回错误
			if (bitCategory.isExit(subID, gid, conn)) {
				conn.rollback();
				return ServiceErrorCode.IS_EXIT;
			}

			if (!bitCategory.add(subID, gid, conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_ADD;
			}

			int dim = bitCategory.getDimension(gid, conn);
			if (!subCategory.updateDimension(gid, dim, conn) || !bitCategory.updateDimension(gid, dim, conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_ADD;
			}
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_ADD;
			} catch (SQLException e1) {
				System.err.println("Failed to rollback");
				e1.printStackTrace();
				return ServiceErrorCode.FAILED_TO_ADD;
			}
		} finally {
			conn.close();
		}
		return ServiceErrorCode.ADD_SUCCESS;
	}

	/**
	 * 删除节点中的树状类型
	 * 
	 * @param subID
	 * @param category
	 * @return
	 */
	public int deleteNodeCategory(String subID, String category) {
		// Unlinks a sub table from a category. The bitmap dimension is rewritten only when the
		// recomputed value is positive, while the category record always receives the recomputed
		// value.
		SubCategory subCategory = new SubCategory();
		BitCategory bitCategory = new BitCategory();
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			int gid = subCategory.getGroupID(category, conn);
			if (gid < 0) {
				conn.rollback();
				return ServiceErrorCode.TARGET_NOT_FOUND;
			}
			if (!bitCategory.isExit(subID, gid, conn)) {
				conn.rollback();
				return ServiceErrorCode.TARGET_NOT_FOUND;
			}
			if (!bitCategory.delete(subID, gid, conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_DELETE;
			}
			int dim = bitCategory.getDimension(gid, conn);
			if (dim > 0 && !bitCategory.updateDimension(gid, dim, conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_DELETE;
			}
			if (!subCategory.updateDimension(gid, dim, conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_DELETE;
			}

			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_DELETE;
			} catch (SQLException e1) {
				System.err.println("Failed to rollback");
				e1.printStackTrace();
				return ServiceErrorCode.FAILED_TO_DELETE;
			}
		} finally {
			conn.close();
		}
		return ServiceErrorCode.DELETE_SUCCESS;
	}

	/**
	 * 更新节点中的树状类型
	 * 
	 * @param subID
	 * @param oldCategory
	 * @param newCategory
	 * @return
	 */

	public int updateNodeCategory(String subID, String oldCategory, String newCategory) {
		// Moves a sub table's link from one category to another in one transaction. The old link
		// must exist; it is deleted and the new link added. Both groups' dimensions are then
		// recomputed, and the old group's bitmap record follows the same positive-only rule as
		// deleteNodeCategory.
		SubCategory subCategory = new SubCategory();
		BitCategory bitCategory = new BitCategory();
		IConn conn = new Conn();

		try {
			conn.setAutoCommit(false);
			int oldGid = subCategory.getGroupID(oldCategory, conn);
			int newGid = subCategory.getGroupID(newCategory, conn);
			if (newGid < 0 || oldGid < 0) {
				conn.rollback();
				return ServiceErrorCode.TARGET_NOT_FOUND;
			}
			// 只有原有树状结构存在，才能更新成另一树状结构
			if (!bitCategory.isExit(subID, oldGid, conn)) {
				conn.rollback();
				return ServiceErrorCode.TARGET_NOT_FOUND;
			}
			if (!bitCategory.delete(subID, oldGid, conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_UPDATE;
			}
			if (!bitCategory.add(subID, newGid, conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_UPDATE;
			}

			int oldDim = bitCategory.getDimension(oldGid, conn);
			if (oldDim > 0 && !bitCategory.updateDimension(oldGid, oldDim, conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_UPDATE;
			}
			if (!subCategory.updateDimension(oldGid, oldDim, conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_UPDATE;
			}

			int newDim = bitCategory.getDimension(newGid, conn);

			if (!subCategory.updateDimension(newGid, newDim, conn)
					|| !bitCategory.updateDimension(newGid, newDim, conn)) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_UPDATE;
			}
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_UPDATE;
			} catch (SQLException e1) {
				System.err.println("Failed to rollback");
				e1.printStackTrace();
				return ServiceErrorCode.FAILED_TO_UPDATE;
			}
		} finally {
			conn.close();
		}
		return ServiceErrorCode.UPDATE_SUCCESS;
	}

	/**
	 * 列出树状类型下的所有表
	 * 
	 * @param category
	 * @return
	 */
	public List<SubNode> listSubTables(String category) {
		// A null or blank category lists all sub tables. Otherwise the category's group id selects
		// the linked sub table ids, and only those tables are listed.
		if (category == null || category.trim().equals("")) {
			return new SubNode().listSubTables();
		}
		IConn conn = new Conn();

		SubCategory subCategory = new SubCategory();
		BitCategory bitCategory = new BitCategory();

		int gid = subCategory.getGroupID(category, conn);
		List<Integer> subIDs = bitCategory.getSubIDByGID(gid, conn);

		List<SubNode> subTables = new SubNode().listSubTables(subIDs, conn);

		BaseIndex.closeConnection(conn);
		return subTables;
	}

	/**
	 * 根据树状类型获取所有表名（alias）
	 * 
	 * @param category
	 * @return
	 */
	public List<String> getAliases(String category) {

		// Filters the same way as listSubTables but returns aliases instead of sub table records.
		if (category == null || category.trim().equals("")) {
			return new SubNode().getAliases();
		}
		IConn conn = new Conn();

		int gid = new SubCategory().getGIDByName(category, conn);
		List<Integer> subIDList = new BitCategory().getSubIDByGID(gid, conn);

		List<String> aliases = new SubNode().getAliases(subIDList, conn);

		BaseIndex.closeConnection(conn);
		return aliases;

	}

	/**
	 * 通过alias 获取表的所有desc
	 * 
	 * @param alias
	 * @return
	 */
	public List<String> getNodeDescByAlias(String alias) {

		String tableName = new SubNode().getTableByAlias(alias);
		return getNodeDescByTable(tableName);
	}

	public List<String> getNodeDescByTable(String tableName) {
		// Returns the desc of every row in the order the database delivers them. A rejected name
		// gives an empty list, and a SQLException gives whatever was read before it.
		List<String> result = new ArrayList<>();
		if (!isSqlIdentifier(tableName))
			return result;
		String sql = new StringBuilder("select `desc` from ").append(tableName).toString();
		PreparedStatement ps = null;
		ResultSet rs = null;
		IConn conn = new Conn();
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	/**
	 * 根据属性组id创建一个表
	 * 
	 * @param tableName
	 * @param attrGid
	 * @return
	 */

	public boolean createNodeTable(String tableName, int attrGid) {
		IConn conn = new Conn();
		boolean flag = createNodeTable(tableName, attrGid, conn);
		BaseIndex.closeConnection(conn);
		return flag;
	}

	/**
	 * Builds CREATE TABLE from the attribute group's definitions. node_id becomes the
	 * auto-increment primary key, desc is back-quoted, and every other attribute is declared as
	 * type(length). For example, node_id int 11, name varchar 64 and desc varchar 255 give "create
	 * table ai_node_book (node_id int(11) auto_increment primary key,name varchar(64),`desc`
	 * varchar(255))", in the group's order. Returns false for a rejected name or on a
	 * SQLException.
	 */
	public boolean createNodeTable(String tableName, int attrGid, IConn conn) {

		if (!isSqlIdentifier(tableName))
			return false;
		List<Attributes> attrs = BitAttribute.getDefine(attrGid);
		StringBuilder sb = new StringBuilder();
		sb.append(new StringBuilder("create table ").append(tableName).append(" (").toString());
		for (Attributes attr : attrs) {
			if (attr.getName().equals("node_id")) {
				sb.append(new StringBuilder(attr.getName()).append(" ").append(attr.getType()).append("(")
						.append(attr.getLength()).append(") auto_increment primary key,")
						.toString());
				continue;
			}
			// desc 作为敏感词需要加上``
			if (attr.getName().equals("desc")) {
				sb.append(new StringBuilder("`").append(attr.getName()).append("` ").append(attr.getType()).append("(")
						.append(attr.getLength()).append("),")
						.toString());
				continue;
			}
			sb.append(new StringBuilder(attr.getName()).append(" ").append(attr.getType()).append("(")
					.append(attr.getLength()).append("),")
					.toString());
		}
		// Drops the trailing comma that ends every column clause before closing the parenthesis.
		sb.delete(sb.length() - 1, sb.length());
		sb.append(")");
		boolean flag = false;
		String sql = sb.toString();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.executeUpdate();
			flag = true;
		} catch (SQLException e) {
			e.printStackTrace();
			return flag;
		} finally {
			BaseIndex.closeConnection(ps);
		}

		return flag;
	}

	/**
	 * 向数据库中增加一张表，建表，在ai_subindex_node中增加条目
	 * 
	 * @param alias
	 * @param className
	 * @param dimension
	 * @param attrGid
	 * @return
	 */

	public int addNodeTable(String alias, String className, int dimension, int attrGid, String type, String category) {
		alias = alias.toLowerCase();
		type = type.trim().toLowerCase();
		String tableName = "";
		IConn conn = new Conn();
		if (type.equals("hybrid"))
			tableName = new StringBuilder("ai_hybrid_").append(alias).toString();
		else if (type.equals("set"))
			tableName = new StringBuilder("ai_set_").append(alias).toString();
		else
			tableName = new StringBuilder("ai_node_").append(alias).toString();
		if (className.trim().equals(""))
			className = "ToDo";
		// Table creation, the ai_subindex_node row and the optional category link run on one
		// connection. Each failed step rolls back and returns its own code.
		try {
			conn.setAutoCommit(false);
			boolean flag = createNodeTable(tableName, attrGid, conn);
			if (!flag) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_CREATE;
			}
			flag = new SubNode().addSubNodeTable(alias, tableName, className, dimension, attrGid, conn);
			if (!flag) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_ADD;
			}
			// With a non-blank category, the new table's sub id is looked up by alias on the same
			// connection and linked exactly as in addNodeCategory.
			if (!category.trim().equals("")) {
				// 更新树状结构
				String subID = Integer.toString(new SubNode().getSubIDByAlias(alias, conn));
				SubCategory subCategory = new SubCategory();
				BitCategory bitCategory = new BitCategory();
				int gid = subCategory.getGroupID(category, conn);
				if (gid < 0) {
					conn.rollback();
					return ServiceErrorCode.TARGET_NOT_FOUND;
				}
				// 如果gid-subID 这组关系已经有了，则返回错误
				if (bitCategory.isExit(subID, gid, conn)) {
					conn.rollback();
					return ServiceErrorCode.IS_EXIT;
				}

				if (!bitCategory.add(subID, gid, conn)) {
					conn.rollback();
					return ServiceErrorCode.FAILED_TO_ADD;
				}

				int dim = bitCategory.getDimension(gid, conn);
				if (!subCategory.updateDimension(gid, dim, conn) || !bitCategory.updateDimension(gid, dim, conn)) {
					conn.rollback();
					return ServiceErrorCode.FAILED_TO_ADD;
				}
			}
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				System.err.println("Cannot Rollback");
			}
			e.printStackTrace();
			return ServiceErrorCode.FAILED_TO_ADD;
		} finally {
			conn.close();
		}
		return ServiceErrorCode.ADD_SUCCESS;
	}

	/**
	 * 检查所有不变的（COR）词是否存在，将其存在与否返回
	 * 
	 * @param words
	 * @return
	 */
	public Map<String, List<String>> getWordsInNode(Set<String> words) {
		// Splits the given words into "in" and "out" lists by whether DictZindex knows their
		// dictionary id. Ids come from a dictionary bound over four named dictionaries. Words
		// whose id is not positive appear in neither list.
		Map<String, List<String>> result = new HashMap<>();
		DictRepository repo = new DictRepository();
		result.put("in", new ArrayList<String>());
		result.put("out", new ArrayList<String>());
		Map<String, Integer> wordIDMap = new HashMap<>();
		AiTextDictionary lookupDict = repo.bind("SegmentCh", "SegmentEn", "UserCh", "UserEn");
		// 首先检测words中所有的词对应的did
		for (String word : words) {
			int did = lookupDict.getId(word);
			if (did > 0)
				wordIDMap.put(word, did);
		}

		for (Map.Entry<String, Integer> entry : wordIDMap.entrySet()) {

			String word = entry.getKey();
			int did = entry.getValue();
			if (new DictZindex().checkIsExisted(did)) {
				result.get("in").add(word);
			} else {
				result.get("out").add(word);
			}
		}
		return result;

	}

	/**
	 * Returns one map per attribute group, with "gid" as text and "attrNames" as a comma-and-space
	 * list. For example, group 3 with name and desc gives gid "3" and attrNames "name, desc". The
	 * two characters removed at the end are the trailing ", ".
	 */
	public List<Map<String, String>> getAllAttributeGroups() {
		List<Map<String, String>> list = new ArrayList<>();
		Map<Integer, List<String>> map = BitAttribute.getAllAttributeGroups();

		for (Map.Entry<Integer, List<String>> entry : map.entrySet()) {
			Map<String, String> result = new HashMap<>();
			result.put("gid", Integer.toString(entry.getKey()));
			StringBuilder sb = new StringBuilder();
			for (String attr : entry.getValue()) {
				sb.append(new StringBuilder(attr).append(", ").toString());
			}
			sb.delete(sb.length() - 2, sb.length());
			result.put("attrNames", sb.toString());
			list.add(result);
		}
		return list;
	}

	/**
	 * 根据nid获取对应的属性名
	 * 
	 * @param nid
	 * @return
	 */
	public List<String> getAttrNamesByNid(int nid) {
		IConn conn = new Conn();
		List<String> attrNames = getAttrNamesByNid(nid, conn);
		BaseIndex.closeConnection(conn);
		return attrNames;
	}

	/**
	 * Looks up in three steps: uid to sub table index through UniNode, sub table to attribute
	 * group through SubNode, and group to attribute names through BitAttribute.
	 */
	public List<String> getAttrNamesByNid(int nid, IConn conn) {

		int nodeTableIndex = new UniNode().getNodeTableIndexById(nid, conn);
		return BitAttribute.getAttrNames(new SubNode().getAttrGroupID(String.valueOf(nodeTableIndex), conn), conn);

	}

	/**
	 * 批量获取nid对应的属性，批量查找
	 * 
	 * @param nids
	 * @return
	 */
	public Map<Integer, List<String>> getAttrNamesByNid(List<Integer> nids) {
		// Looks up each distinct sub table's names once per call. Nids from the same table map to
		// the same list instance, so changing one list changes it for all of them.
		IConn conn = new Conn();

		Map<Integer, List<String>> attrMap = new HashMap<>();
		Map<Integer, List<String>> result = new HashMap<>();
		int nodeTableIndex;
		for (int nid : nids) {
			nodeTableIndex = new UniNode().getNodeTableIndexById(nid, conn);
			if (!attrMap.containsKey(nodeTableIndex)) {
				List<String> attrNames = BitAttribute.getAttrNames(new SubNode().getAttrGroupID(String.valueOf(nodeTableIndex), conn), conn);
				attrMap.put(nodeTableIndex, attrNames);
			}
			result.put(nid, attrMap.get(nodeTableIndex));
		}
		BaseIndex.closeConnection(conn);
		return result;
	}

	/**
	 * Returns the union of attribute names over the tables of all given nids, reusing each table's
	 * names in the same per-table way.
	 */
	public Set<String> getAttrNameSet(List<Integer> nids) {
		IConn conn = new Conn();

		Map<Integer, List<String>> attrMap = new HashMap<>();
		Set<String> result = new HashSet<>();
		int nodeTableIndex;
		for (int nid : nids) {
			nodeTableIndex = new UniNode().getNodeTableIndexById(nid, conn);
			if (!attrMap.containsKey(nodeTableIndex)) {
				List<String> attrNames = BitAttribute.getAttrNames(new SubNode().getAttrGroupID(String.valueOf(nodeTableIndex), conn), conn);
				attrMap.put(nodeTableIndex, attrNames);
			}
			result.addAll(attrMap.get(nodeTableIndex));
		}
		BaseIndex.closeConnection(conn);
		return result;
	}

	/**
	 * 分批更新字典在索引表中的注释
	 * 
	 * @param dids
	 */
	public void uniDictCommentUpdate(List<Integer> dids) {
		// Processes dids in slices of 100000, using a table map fetched once. Each slice commits
		// on its own connection. For example, 250000 dids run as [0,100000), [100000,200000) and
		// [200000,250000), printing progress counts 100000, 200000 and 250000.
		SubDict subDict = new SubDict();
		Map<Integer, String> tableMap = subDict.getTableMap();
		int count = 0;
		int batchSize = 100000;
		for (int i = 0; i < dids.size(); i += batchSize) {
			int end = i + batchSize;
			if (end > dids.size())
				end = dids.size();

			uniDictCommentUpdate(dids.subList(i, end), tableMap);
			count = end;
			System.out.println(new StringBuilder("The dict update count ").append(end).toString());
		}
		System.out.println(new StringBuilder("The dict update finished, total count is ").append(count).toString());
	}

	/**
	 * 获取uni_node表中有的，在subnode对应表中不存在的node节点
	 * 
	 * @return
	 */
	public List<Integer> getMissedNodes() {
		// Splits the full uid list into batches of _CACHE_SIZE / 2 = 20480 and registers one
		// MissedNodeMapper per batch index, from 0 to total / 20480. For example, 50000 uids give
		// indices 0, 1 and 2. All mappers share the same UniNode, uid list and table map, which is
		// why the list is synchronized and the map concurrent. QueryReducer merges their output
		// into the returned list, and try-with-resources closes the container.
		SubNode subNode = new SubNode();
		Map<Integer, String> nodeTables = new ConcurrentHashMap<>(subNode.getNodeTableMap());
		UniNode uniNode = new UniNode();
		List<Integer> uids = Collections.synchronizedList(uniNode.getAllUids());

		int batchSize = _CACHE_SIZE / 2;
		int totalCount = uids.size();
		int size = (totalCount / batchSize) + 1;
		List<Integer> missedNodesList = new ArrayList<>();
		Map<String, Object> params;
		try (// 开启容器并行任务 并行度为 4 个并行任务
				IRContainer container = new DataCleanContainer(AiGlobalCore.DATA_CLEAN_MR_SIZE)) {
			// 注册映射环节，每批一个 mapper
			for (int i = 0; i < size; i++) {
				// 初始化分批参数
				params = new HashMap<>();
				params.put(AiGlobalCore.CLEAN_BATCH_SIZE, batchSize);
				params.put(AiGlobalCore.CLEAN_BATCH_INDEX, i);

				params.put(AiGlobalCore.UNI_NODE, uniNode);
				params.put(AiGlobalCore.ALL_NODE_UIDS, uids);
				params.put(AiGlobalCore.NODE_TABLES, nodeTables);

				IMapper mapper = new MissedNodeMapper();
				mapper.setParameters(params);
				container.registerMapper(mapper);
			}
			// 注册归并环节
			IReducer qaReducer = new QueryReducer();
			container.registerReducer(qaReducer);
			missedNodesList = (List<Integer>) container.Init().running();
		}

		return missedNodesList;
	}

	/**
	 * @param srcTableId    源表的subID
	 * @param targetTableId 目标表的subID
	 * @param nodeIdList    所有需要移动的nodeid列表
	 */
	public int nodeMigrate(int srcTableId, int targetTableId, List<Integer> nodeIdList) {
		// Runs the batch migration in one transaction and maps any SQLException or IOException to
		// FAILED_TO_ADD. Other result codes from the delegate, including ALIAS_DOES_NOT_EXIST, are
		// committed and returned unchanged.
		IConn conn = new Conn();
		int result;
		try {
			conn.setAutoCommit(false);
			result = nodeMigrate(srcTableId, targetTableId, nodeIdList, conn);
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			return ServiceErrorCode.FAILED_TO_ADD;
		} catch (IOException e) {
			e.printStackTrace();
			return ServiceErrorCode.FAILED_TO_ADD;
		}finally{
			BaseIndex.closeConnection(conn);
		}
		return result;
	}

	public List<String> getUidBySubTableIds(int sub_node_table_index, List<Integer> nodeIdList) {
		return new UniNode().getUidBySubTableIds(sub_node_table_index, nodeIdList);
	}

	/**
	 * Moves rows between two sub tables whose attribute groups have exactly the same names; types
	 * and lengths are not compared. Each node keeps its uid. For each node_id, the method finds
	 * the uid, copies the row into the target table, deletes the source row and repoints the index
	 * row. Node ids with no source row are skipped. Both tables' cache entries are evicted at the
	 * end.
	 */
	public int nodeMigrate(int srcTableId, int targetTableId, List<Integer> nodeIdList, IConn conn)
			throws SQLException, IOException {
		SubIndexInfo srcSubIndexInfo = getSubIndexInfo(srcTableId, conn);
		SubIndexInfo targetSubIndexInfo = getSubIndexInfo(targetTableId, conn);
		if (srcSubIndexInfo == null || targetSubIndexInfo == null)
			return ServiceErrorCode.ALIAS_DOES_NOT_EXIST;

		String srcTableName = srcSubIndexInfo.getTableName();
		String targetTableName = targetSubIndexInfo.getTableName();
		Map<String, AttributeInfo> srcAttributes = getAttributes(srcSubIndexInfo.getAttributeGroup(), conn);
		Map<String, AttributeInfo> targetAttributes = getAttributes(targetSubIndexInfo.getAttributeGroup(), conn);
		if (srcAttributes.size() == 0)
			return ServiceErrorCode.ATTRIBUTES_NOT_FOUND; // 源节点属性不存在，判定为节点损坏

		// Equal size plus containment means equal name sets. For example, {name, desc, node_id}
		// against {node_id, desc, name} passes, while {name, desc} against {name, desc, sid}
		// fails.
		if (!(srcAttributes.keySet().containsAll(targetAttributes.keySet())
				&& (srcAttributes.size() == targetAttributes.size())))
			return ServiceErrorCode.FAILED_TO_ADD; // 源节点属性集合与目标属性集合不一致
		UniNode uniNode = new UniNode();
		for (int nodeId : nodeIdList) {
			int uid = uniNode.getUidBySubTableIds(srcTableId, nodeId, conn);
			NodeData node = getNode(srcTableName, nodeId, srcAttributes, conn);
			if (node == null)
				continue; // 节点为空时跳过
			int targetNodeId = insert(targetTableName, targetAttributes, node, conn);
			deleteNodeFromTable(srcTableName, nodeId, conn);
			uniNode.updateSubNode(targetTableId, targetNodeId, uid, conn);
		}
		nodeCache.remove(srcTableId);
		nodeCache.remove(targetTableId);
		return ServiceErrorCode.UPDATE_SUCCESS;
	}

	/**
	 * 特定节点的纵向Hybird穿透查询
	 * 
	 * @param uidList
	 * @return
	 */
	public List<BaseVertex> getUpperHybird(List<Integer> uidList) {
		// Climbs the hybrid hierarchy level by level, starting from the hybrids that contain the
		// given uids. Each round adds the vertices it can load, then asks for the hybrids
		// containing that level, and the walk stops when a level has none. Uids that cannot be
		// loaded are skipped. A hybrid reachable by several paths can be added more than once.
		List<Integer> parentHybirdList = getParentHybird(uidList);
		List<BaseVertex> result = new ArrayList<>();
		IConn conn = new Conn();
		try {
			while (parentHybirdList.size() > 0) {
				for (int uid : parentHybirdList) {
					BaseVertex node = getVertex(uid, conn);
					if (node == null)
						continue;
					result.add(node);
				}
				parentHybirdList = getParentHybird(parentHybirdList);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(conn);
		}
		return result;
	}

	public List<Integer> getParentHybird(List<Integer> uidList) {
		// Joins the uids into an SQL IN list such as "(4,9)" to fetch the gids of the bitmap
		// groups that contain them. For every hybrid table and every gid, the row carrying that
		// gid is mapped back to a uid, and only positive uids are kept.
		String uidStr = new StringBuilder("(").append(StrUtil.joinSQLInStr(uidList)).append(")").toString();
		List<Integer> gidList = new BitGroup().getGidInBitmapGroup(uidStr);
		List<String> hybridTablelist = new SubNode().getHybirdTableName();
		UniNode uniNode = new UniNode();
		IConn conn = new Conn();
		List<Integer> result = new ArrayList<>();

		try {
			for (int i = 0; i < hybridTablelist.size(); i++) {
				String hybirdTableName = hybridTablelist.get(i);
				int tableIndex = SubNode.getSubIndex(hybirdTableName);
				for (int gid : gidList) {
					int nodeId = getNodeIdByGid(gid, hybirdTableName, conn);
					int uid = uniNode.getUidBySubTableIds(tableIndex, nodeId, conn);
					if (uid > 0)
						result.add(uid);
				}

			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(conn);
		}
		return result;
	}

	/**
	 * Returns the node_id of the row carrying this gid: the last one if there are several, or -1
	 * when there is none. The int gid is written into the SQL as a quoted literal.
	 */
	private int getNodeIdByGid(int gid, String hybirdTableName, IConn conn) throws SQLException {
		int result = -1;
		ResultSet rs = null;
		String sql = new StringBuilder("select node_id from ").append(hybirdTableName).append(" where gid = '")
				.append(gid).append("'").toString();
		rs = conn.executeQuery(sql);
		while (rs.next())
			result = rs.getInt(1);
		if (rs != null)
			rs.close();

		return result;
	}

	/**
	 * For each did, UniDict gives the dictionary table index and the row id. The table name
	 * decides which column holds the readable text (word, wave, graph, 3d, name, value or
	 * full_text), and that text becomes the did's comment in the dict index. A table not in the
	 * list leaves an empty comment. The whole slice commits once at the end.
	 */
	private void uniDictCommentUpdate(List<Integer> dids, Map<Integer, String> tableMap) {
		UniDict uniDict = new UniDict();
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			for (int did : dids) {
				int[] subID = UniDict.getSubID(did, conn);
				String tableName = tableMap.get(subID[0]);
				int subDictId = subID[1];
				String name = "";
				if (tableName.equals("ai_dict_chinese"))
					name = getDictField(tableName, "word", "id", subDictId, conn);
				else if (tableName.equals("ai_dict_english"))
					name = getDictField(tableName, "word", "id", subDictId, conn);
				else if (tableName.equals("ai_dict_sound"))
					name = getDictField(tableName, "wave", "id", subDictId, conn);
				else if (tableName.equals("ai_dict_graph"))
					name = getDictField(tableName, "graph", "id", subDictId, conn);
				else if (tableName.equals("ai_dict_3d"))
					name = getDictField(tableName, "3d", "id", subDictId, conn);
				else if (tableName.equals("ai_dict_segment_chinese"))
					name = getDictField(tableName, "name", "id", subDictId, conn);
				else if (tableName.equals("ai_dict_user_chinese"))
					name = getDictField(tableName, "name", "id", subDictId, conn);
				else if (tableName.equals("ai_dict_segment_english") || tableName.equals("ai_dict_user_english"))
					name = getDictField(tableName, "name", "id", subDictId, conn);
				else if (tableName.equals("ai_dict_default_attribute"))
					name = getDictField(tableName, "value", "id", subDictId, conn);
				else if (tableName.equals("ai_dict_default_element"))
					name = getDictField(tableName, "value", "id", subDictId, conn);
				else if (tableName.equals("ai_dict_struct"))
					name = getDictField(tableName, "full_text", "id", subDictId, conn);
				int result = uniDict.updateDictComment(did, name, conn);
				if (result < 0)
					System.out.println(new StringBuilder("The dict update failed: ").append(tableName).append(", ")
							.append(subDictId).append(", ").append(name).toString());
			}
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(conn);
		}
	}

	/**
	 * Formats the column, table and id column into the SQL text and binds only the id. Returns the
	 * first matching value, or null when no row matches or the query fails.
	 */
	private String getDictField(String dict_table, String field, String idField, int id, IConn conn) {

		String sql = "SELECT %s FROM %s WHERE %s = ?";
		sql = String.format(sql, field, dict_table, idField);
		String result = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, id);
			rs = ps.executeQuery();
			if (rs.next())
				result = rs.getString(1);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps);
		}
		return result;
	}

	/**
	 * Core insert on the caller's connection. It resolves the alias, loads the table's attributes
	 * and trims nodeData to them. When a row with the same name already has an index entry, it
	 * returns that existing uid. Otherwise it inserts the row, reads its name back as the index
	 * comment, takes the next free uid from BaseUnindex and writes the index row pointing at (sub
	 * table id, new node_id). Error codes are ALIAS_DOES_NOT_EXIST, ATTRIBUTES_NOT_FOUND and
	 * FAILED_TO_ADD.
	 */
	private int addNodeDelegate(IConn conn, String alias, NodeData nodeData) throws SQLException {
		int result = -1;
		SubIndexInfo subIndexInfo = getSubIndexInfo(alias, conn);

		if (subIndexInfo == null) {
			return ServiceErrorCode.ALIAS_DOES_NOT_EXIST;
		}
		int sub_node_table_index = subIndexInfo.getSubID();
		String tableName = subIndexInfo.getTableName();

		Map<String, AttributeInfo> attributes = getAttributes(subIndexInfo.getAttributeGroup(), conn);
		if (attributes.size() == 0) {
			return ServiceErrorCode.ATTRIBUTES_NOT_FOUND; // 属性组为空，判定属性组破损
		}
		// 过滤传入时、nodeData的多余属性
		filterAttributes(attributes, nodeData);
		int uid = checkIfVertexExists(tableName, nodeData.getName(), subIndexInfo.getSubID(), conn);

		if (uid != -1) {
			result = uid;
		} else {
			int sub_id_in_table = insert(tableName, attributes, nodeData, conn);
			// An insert with no generated key returns -1, and 0 is treated the same way. The
			// connection is rolled back here before the code is returned.
			if (sub_id_in_table == -1 || sub_id_in_table == 0) {
				conn.rollback();
				return ServiceErrorCode.FAILED_TO_ADD; // 数据插入失败、节点视为插入失败
			}
			String sql = new StringBuilder("select name from ").append(tableName).append(" where node_id=")
					.append(sub_id_in_table)
					.toString();
			String comments = "";
			ResultSet rs = conn.executeQuery(sql);
			if (rs.next())
				comments = rs.getString(1);
			// The uid is allocated by BaseUnindex, so a node's uid and its node_id in the sub
			// table are separate numbers.
			int max = BaseUnindex.getNextAvailableUid(conn);
			addUnindexNode(max, sub_node_table_index, sub_id_in_table, comments, conn);
			result = max;
		}
		return result;
	}

	/**
	 * Requires a registered alias, otherwise throws IllegalArgumentException. For a new child list
	 * it allocates a gid from BaseBitmap, writes one group row per child, fills the hybrid's text
	 * from its children, stores the gid in nodeData and adds the node through addNodeDelegate.
	 */
	private int defineHybridDelegate(IConn conn, String alias, NodeData nodeData, Iterable<Integer> uids)
			throws SQLException, IOException {
		int result = ServiceErrorCode.FAILED_TO_ADD;
		SubIndexInfo subIndexInfo = getSubIndexInfo(alias, conn);
		if (subIndexInfo == null)
			throw new IllegalArgumentException("Invalid alias");
		// A hybrid already registered with exactly the same ordered child list is reused, and no
		// new group is written.
		int uid = checkIfHybridExists(alias, uids, conn);
		if (uid == -1) {
			// 根据uids，gid建创建Hybrid,更新nodeData中的描述
			int gid = BaseBitmap.getNextAvailableGid(conn);
			// Children are checked before any group row is written, so an unknown child throws
			// IllegalArgumentException before this method inserts anything.
			List<BaseVertex> childNodes = new LinkedList<>();
			for (Integer i : uids) {
				BaseVertex v = getVertex(i);
				if (v == null)
					throw new IllegalArgumentException("Invalid childs");
				childNodes.add(v);
			}
			new BitGroup().addGroup(gid, Lists.newArrayList(uids), conn);
			generateHybridNode(nodeData, childNodes);
			nodeData.set("gid", gid);
			result = addNodeDelegate(conn, alias, nodeData);
			// 当addNode 出错时在上一层进行回滚提交操作
		} else
			result = uid;
		return result;
	}

	/**
	 * Updates only the attributes the table defines and nodeData carries, then copies a non-null
	 * name into the index comment. Returns nid, TARGET_NOT_FOUND, ALIAS_DOES_NOT_EXIST or
	 * ATTRIBUTES_NOT_FOUND, and never commits.
	 */
	private int updateNodeDelegate(IConn conn, int nid, NodeData nodeData) throws SQLException {
		String name = nodeData.getName();
		UniIndexInfo nodeInfo = getUniIndexInfo(nid, conn);
		if (nodeInfo == null) {
			return ServiceErrorCode.TARGET_NOT_FOUND;
		}

		SubIndexInfo subIndexInfo = getSubIndexInfo(nodeInfo.getSub_id(), conn);
		if (subIndexInfo == null) {
			return ServiceErrorCode.ALIAS_DOES_NOT_EXIST;
		}

		Map<String, AttributeInfo> attributes = getAttributes(subIndexInfo.getAttributeGroup(), conn);
		if (attributes.size() == 0) {
			return ServiceErrorCode.ATTRIBUTES_NOT_FOUND; // 属性组为空视为属性组破损
		}

		filterAttributes(attributes, nodeData);
		String tableName = subIndexInfo.getTableName();

		updateNodeTable(tableName, attributes, nodeInfo.getIDInTable(), nodeData, conn);

		if (name != null)
			updateUnindexComment(nid, name, conn);
		return nid;
	}

	/**
	 * 以conn作为参数，结果缓存在nodeCache中<br>
	 * 由于这个函数没有用到自己创造的连接，所以conn抛出异常后无需close
	 * 
	 * @param conn
	 * @param subIDList
	 * @return
	 * @throws SQLException
	 */
	private Collection<Integer> findNodesBySubID(IConn conn, Collection<Integer> subIDList) throws SQLException {

		// 只处理缓存中没有数据的部分
		Collection<Integer> todo = new ArrayList<>();
		// Sub table ids that already have a cached collection contribute it directly. The rest are
		// loaded with one query per table. For example, ids [3,5] with 3 cached run only "SELECT
		// nid FROM ai_unindex_node WHERE sub_node_table_index IN (5)".
		Set<Integer> result = new HashSet<>();
		for (int sid : subIDList) {
			Collection<Integer> cached = nodeCache.get(sid);
			if (cached == null) {
				todo.add(sid);
			} else
				result.addAll(cached);
		}
		if (todo != null && todo.size() > 0) {
			for (Integer i : todo) {
				HashSet<Integer> nodes = new HashSet<>();
				// The empty set is cached before it is filled and then filled in place, so the
				// cache holds the same object that receives the rows.
				this.nodeCache.put(i, nodes);
				StringBuilder sql = new StringBuilder("SELECT nid FROM ");
				sql.append(Index_Table_Name);//ai_unindex_node
				sql.append(" WHERE sub_node_table_index IN (");
				sql.append(i).append(",");
				// Removes the comma appended after the single id before closing the IN list.
				sql.deleteCharAt(sql.length()-1).append(")");
				ResultSet rs = conn.executeQuery(sql.toString());
				while (rs.next()) {
					nodes.add(rs.getInt(1));
				}
				result.addAll(nodes);
			}
		}
		return result;
	}

	/**
	 * Loads the sub table's class by name and calls its constructor taking Integer, or failing
	 * that int, with the row id in the table. A class with neither constructor gives null. When
	 * the class cannot be found, the table prefix picks DefaultNodeImpl, DefaultHybridImpl or
	 * DefaultSetImpl, and any other prefix gives null. Reflection errors are printed and yield
	 * null.
	 */
	private BaseVertex instantiateVertex(SubIndexInfo subInfo, UniIndexInfo uniInfo) {
		BaseVertex result = null;
		try {
			Constructor<? extends BaseVertex> ctor;
			Class<?> resultClass = Class.forName(subInfo.getClassName());
			try {
				ctor = (Constructor<? extends BaseVertex>) resultClass.getConstructor(Integer.class);
			} catch (NoSuchMethodException nse) {
				try {
					ctor = (Constructor<? extends BaseVertex>) resultClass.getConstructor(int.class);
				} catch (NoSuchMethodException nse2) {
					result = null;
					return result;
				}
			}
			result = ctor.newInstance(uniInfo.getIDInTable());
		} catch (ClassNotFoundException e) {
			try {
				if (subInfo.getTableName().startsWith(AiGlobalCore.AI_VERTEX_PREFIX_NODE)) {
					result = new DefaultNodeImpl(subInfo.getTableName(), uniInfo.getIDInTable());
				} else if (subInfo.getTableName().startsWith(AiGlobalCore.AI_VERTEX_PREFIX_HYBRID)) {
					result = new DefaultHybridImpl(subInfo.getTableName(), uniInfo.getIDInTable());
				} else if (subInfo.getTableName().startsWith(AiGlobalCore.AI_VERTEX_PREFIX_SET)) {
					result = new DefaultSetImpl(subInfo.getTableName(), uniInfo.getIDInTable());
				}
			} catch (Exception e1) {
				System.out.println(e1.getMessage());
				return null;
			}
		} catch (SecurityException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 不关闭conn
	 *
	 * @param tableName
	 * @param attr
	 * @param data
	 * @return
	 * @throws SQLException
	 */
	private int insert(String tableName, Map<String, AttributeInfo> attr, NodeData data, IConn conn)
			throws SQLException {
		// Builds the column list from the attributes that nodeData also carries, and binds values
		// in the same attr.values() order so columns and placeholders line up. For example, name
		// and desc give "insert into t(`name`,`desc`) values(? ,? )". Returns the generated
		// node_id, or -1 when no key comes back.
		int result = -1;
		StringBuffer buffer = new StringBuffer("insert into ").append(tableName).append("(");
		int valueAmounts = 0;
		// 属性信息
		for (AttributeInfo info : attr.values()) {
			if (data.getAttributes().containsKey(info.getName())) { // nodeData中的属性是属性信息的子集
				buffer.append("`").append(info.getName()).append("`,");
				valueAmounts++;
			}
		}
		buffer.deleteCharAt(buffer.lastIndexOf(",")).append(") values(");
		for (int i = 0; i < valueAmounts; i++) {
			buffer.append("? ,");
		}
		buffer.deleteCharAt(buffer.lastIndexOf(",")).append(")");
		String sql = buffer.toString();
		PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

		int count = 1;
		for (AttributeInfo info : attr.values()) {
			if (data.getAttributes().containsKey(info.getName())) {
				ps.setObject(count, data.get(info.getName(), Object.class));
				count++;
			}
		}
		ps.executeUpdate();
		ResultSet key = ps.getGeneratedKeys();
		if (key.next()) {
			result = key.getInt(1);
		}
		BaseIndex.closeConnection(key, ps);
		return result;
	}

	/**
	 * Returns the attribute ids of a group from ai_bitmap_attribute, in the order the database
	 * returns them.
	 */
	private List<Integer> getAttributeIds(int groupId, IConn conn) throws SQLException {
		List<Integer> list = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT attr_id FROM ai_bitmap_attribute WHERE gid=?";
		ps = conn.prepareStatement(sql);
		ps.setInt(1, groupId);
		rs = ps.executeQuery();
		while (rs.next()) {
			int attr_id = rs.getInt(1);
			list.add(attr_id);
		}
		BaseIndex.closeConnection(ps);
		return list;
	}

	/**
	 * Removes every bitmap group row for gid on the caller's connection. It is used both to drop a
	 * hybrid and to clear its children before rewriting them.
	 */
	private void deleteGroup(int gid, IConn conn) throws SQLException {
		String sql = "DELETE FROM " + BITMAP_GROUP_TABLE_NAME + " WHERE gid = ?";
		PreparedStatement deleteGIDStmt = conn.prepareStatement(sql);
		deleteGIDStmt.setInt(1, gid);
		deleteGIDStmt.executeUpdate();
		BaseIndex.closeConnection(deleteGIDStmt);
	}

	/**
	 * Returns set members ordered by seq_index ascending, which is the order addBitmapSet
	 * assigned.
	 */
	private List<Integer> getBitmapSet(int sid, IConn conn) throws SQLException {
		String sql = "SELECT uid FROM " + BITMAP_SET_TABLE_NAME + " WHERE sid=?" + " ORDER BY seq_index ASC";
		List<Integer> result = new LinkedList<Integer>();
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setInt(1, sid);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			int uid = rs.getInt("uid");
			result.add(uid);
		}
		BaseIndex.closeConnection(rs, ps);
		return result;
	}

	/**
	 * Reads the index row for a uid. sub_aspect_table_joins is stored as a decimal string and
	 * parsed into a BigInteger. Returns null when no row exists.
	 */
	private UniIndexInfo getUniIndexInfo(int uid, IConn conn) throws SQLException {
		UniIndexInfo info = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int sub_table_index = -1;
		int sub_id_in_table = -1;
		BigInteger subAspectTableJoins = BigInteger.ZERO;
		String sql = "SELECT  sub_node_table_index, sub_id_in_table, sub_aspect_table_joins FROM " + Index_Table_Name
				+ " where nid =?";
		ps = conn.prepareStatement(sql);
		ps.setInt(1, uid);
		rs = ps.executeQuery();
		if (rs.next()) {
			sub_table_index = rs.getInt(1);
			sub_id_in_table = rs.getInt(2);
			subAspectTableJoins = new BigInteger(rs.getString(3));
			info = new UniIndexInfo(sub_id_in_table, sub_table_index, subAspectTableJoins);
		}
		BaseIndex.closeConnection(rs, ps);
		return info;
	}

	/**
	 * SQL MAX over an empty table yields one NULL row, which getInt reads as 0. The value -1
	 * remains only if no row at all is returned.
	 */
	private int maxSetSid(IConn conn) throws SQLException {
		int sid = -1;
		ResultSet rs = null;
		String sql = "select MAX(sid) from " + BITMAP_SET_TABLE_NAME;
		rs = conn.executeQuery(sql);
		if (rs.next()) {
			sid = rs.getInt(1);
		}
		return sid;
	}

	/**
	 * Writes the index row linking the uid to (sub table id, node_id) with its comment. It then
	 * evicts that table's cached uid list so the new uid appears on the next lookup.
	 */
	private void addUnindexNode(int uid, int sub_node_table_index, int sub_id_in_table, String comments, IConn conn)
			throws SQLException {
		PreparedStatement ps = null;
		String sql = "INSERT INTO " + Index_Table_Name
				+ " (`nid`,`sub_node_table_index`,`sub_id_in_table`,`comments`) VALUES ( ?,?,?,?);";
		ps = conn.prepareStatement(sql);
		ps.setInt(1, uid);
		ps.setInt(2, sub_node_table_index);
		ps.setInt(3, sub_id_in_table);
		ps.setString(4, comments);
		ps.executeUpdate();
		BaseIndex.closeConnection(ps);
		nodeCache.remove(sub_node_table_index);
	}

	/**
	 * Sends all member rows as one JDBC batch on the caller's connection, numbering seq_index from
	 * 1.
	 */
	private void addBitmapSet(List<Integer> uids, int sid, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		String sql = "INSERT INTO " + BITMAP_SET_TABLE_NAME + " (`sid`,`uid`,`dimension`,`seq_index`) VALUES (?,?,?,?)";
		ps = conn.prepareStatement(sql);
		int seq = 0;
		for (Integer i : uids) {
			ps.setInt(1, sid);
			ps.setInt(2, i);
			ps.setInt(3, uids.size());
			ps.setInt(4, ++seq);
			ps.addBatch();
		}
		ps.executeBatch();
		BaseIndex.closeConnection(ps);
	}

	/**
	 * Returns the affected row count, which is 0 when the uid has no index row.
	 */
	private int updateUnindexComment(int nid, String name, IConn conn) throws SQLException {
		int sum = -1;
		PreparedStatement ps = null;
		String sql = "update " + Index_Table_Name + " set `comments`=? where nid=?";
		ps = conn.prepareStatement(sql);
		ps.setString(1, name);
		ps.setInt(2, nid);
		sum = ps.executeUpdate();
		BaseIndex.closeConnection(ps);
		return sum;
	}

	/**
	 * The alias lookup fills only the attribute group, sub id and table name; class, alias and
	 * dimension stay unset, so vertex construction goes through the sub id variant. An unknown
	 * alias prints a message and returns null.
	 */
	private SubIndexInfo getSubIndexInfo(String aliasName, IConn conn) throws SQLException {
		SubIndexInfo result = new SubIndexInfo();
		String sql = "select attr_group_id,sub_id,sub_table_name from " + SUBINDEX_TABLE_NAME + " where alias=?";
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		ps = conn.prepareStatement(sql);
		ps.setString(1, aliasName);
		resultSet = ps.executeQuery();
		if (resultSet.next()) {
			result.setAttributeGroup(resultSet.getInt(1));
			result.setSubID(resultSet.getInt(2));
			result.setTableName(resultSet.getString(3));
		} else {
			System.out.print(new StringBuilder("The table with alias:").append(aliasName).append(" does not exists.")
					.toString());
			result = null;
		}
		BaseIndex.closeConnection(resultSet, ps);
		return result;
	}

	/**
	 * The sub id lookup fills all six fields, including the class name that instantiateVertex
	 * needs.
	 */
	private SubIndexInfo getSubIndexInfo(int subID, IConn conn) throws SQLException {
		SubIndexInfo result = new SubIndexInfo();
		String sql = "select * from " + SUBINDEX_TABLE_NAME + " where sub_id=?";
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		ps = conn.prepareStatement(sql);
		ps.setInt(1, subID);
		resultSet = ps.executeQuery();
		if (resultSet.next()) {
			result.setAttributeGroup(resultSet.getInt("attr_group_id"));
			result.setSubID(resultSet.getInt("sub_id"));
			result.setTableName(resultSet.getString("sub_table_name"));
			result.setClassName(resultSet.getString("class"));
			result.setAlias(resultSet.getString("alias"));
			result.setDimension(resultSet.getInt("dimension"));
		} else {
			System.err.print(
					new StringBuilder("The table with subID:").append(subID).append(" does not exists.").toString());
			result = null;
		}
		BaseIndex.closeConnection(resultSet, ps);
		return result;
	}

	/**
	 * Narrows the key set of data.getAttributes() to names the table defines, so insert and
	 * updateNodeTable never reference a column outside the group.
	 */
	private void filterAttributes(Map<String, AttributeInfo> attributes, AiData data) {
		data.getAttributes().keySet().retainAll(attributes.keySet());
	}

	/**
	 * Matches the whole string against SQL_IDENTIFIER: letters, digits, $, _ and characters from
	 * U+0080 to U+FFFF. For example, "ai_node_book" passes, while "ai node" and "a;b" fail, and
	 * null is rejected before matching.
	 */
	private static boolean isSqlIdentifier(String name) {
		return name != null && SQL_IDENTIFIER.matcher(name).matches();
	}

	/**
	 * Performs two lookups. The first row in the table with exactly this name gives node_id, or -1
	 * when there is none. The index row for (node_id, sub table id) then gives the uid. Returns -1
	 * when the index has no matching row. addNodeDelegate uses the result to reuse an existing
	 * name instead of inserting again.
	 */
	private int checkIfVertexExists(String tableName, String name, int subTableId, IConn conn) throws SQLException {
		int uid = -1;
		int node_id = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = null;

		sql = new StringBuilder("select node_id from ").append(tableName).append(" where name=?").toString();
		ps = conn.prepareStatement(sql);
		ps.setString(1, name);
		rs = ps.executeQuery();
		if (rs.next()) {
			node_id = rs.getInt(1);
		}

		sql = "select nid from " + Index_Table_Name + " where sub_id_in_table=? and sub_node_table_index=?";
		PreparedStatement ps1 = conn.prepareStatement(sql);
		ps1.setInt(1, node_id);
		ps1.setInt(2, subTableId);
		ResultSet rs1 = ps1.executeQuery();
		if (rs1.next()) {
			uid = rs1.getInt(1);
		}
		BaseIndex.closeConnection(rs, ps);
		BaseIndex.closeConnection(rs1, ps1);

		return uid;
	}

	/**
	 * check for a hybrid, and decide whether its a same hybrid pointing to a node
	 * 
	 * @param aliasName
	 * @param childUids
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	private int checkIfHybridExists(String aliasName, Iterable<Integer> childUids, IConn conn) throws SQLException {
		// Builds the comma list of child uids in input order; for example, [12,7] gives "12,7". An
		// empty child list returns -1 at once. Candidates from UniHash are confirmed by parsing
		// their brief encoding back into a list and comparing in order, so [12,7] and [7,12] count
		// as different hybrids.
		UniHash uniHash = new UniHash();

		StringBuilder sb = new StringBuilder();
		List<Integer> childUidSet = new ArrayList<>();
		for (int i : childUids) {
			sb.append(i).append(",");
			childUidSet.add(i);
		}
		if (sb.length() > 1)
			sb.deleteCharAt(sb.length() - 1);
		if (sb.length() == 0)
			return -1;

		List<Integer> candidates = uniHash.findByBriefEncoding(sb.toString()); // 实体有多个候选
		// 对每个候选，比对其编码中的子节点列表与传入的子节点列表
		for (int i : candidates) {
			UniHashEntry entry = uniHash.findByUid(i);
			List<Integer> childs = new ArrayList<>();
			for (String p : entry.getBriefEncoding().split(Pattern.quote(",")))
				if (!p.trim().isEmpty())
					childs.add(Integer.parseInt(p));
			if (childs.equals(childUidSet)) {
				return i; // ALREADY_EXISTED
			}
		}
		return -1;
	}

	/**
	 * 将特定节点迁移到另一表
	 * 
	 * @param uid
	 * @param targetAlias
	 * @param conn
	 * @throws IOException
	 * @throws SQLException
	 */
	private void migrateOneNode(int uid, String targetAlias, IConn conn) throws IOException, SQLException {
		// Reads the node through the old table's attributes, deletes the old row and evicts both
		// tables from the cache. It then inserts into the target using the target attributes the
		// data also carries, and repoints the index row; the uid and aspect joins stay the same.
		// The IOException for an empty target group comes after the old row is deleted, so it
		// relies on the caller's rollback.
		UniIndexInfo uniIndex = getUniIndexInfo(uid, conn);
		SubIndexInfo targetSub = getSubIndexInfo(targetAlias, conn);
		if (targetSub == null)
			throw new IllegalArgumentException("Non-existent alias");
		if (uniIndex == null)
			throw new IllegalArgumentException("Non-existent node");

		SubIndexInfo oldSub = getSubIndexInfo(uniIndex.getSub_id(), conn);
		NodeData nodeData = getNode(oldSub.getTableName(), uniIndex.getIDInTable(), getAttributes(oldSub.getAttributeGroup(), conn), conn);
		deleteNodeFromTable(oldSub.getTableName(), uniIndex.getIDInTable(), conn);
		nodeCache.remove(oldSub.getSubID());
		nodeCache.remove(targetSub.getSubID());
		Map<String, AttributeInfo> attributes = getAttributes(targetSub.getAttributeGroup(), conn);
		if (attributes.size() == 0) {
			throw new IOException("Missing attribute group");
		}
		int newNodeId = insert(targetSub.getTableName(), attributes, nodeData, conn);
		uniIndex.setSub_id(targetSub.getSubID());
		uniIndex.setIDInTable(newNodeId);
		updateUniIndex(uid, uniIndex, conn);
	}

	/**
	 * update uni_index
	 * 
	 * @param uid          the unique id of the vertex to be updated
	 * @param newUniIndex  the new uni index
	 * @param conn
	 * @throws SQLException
	 */
	private void updateUniIndex(int uid, UniIndexInfo newUniIndex, IConn conn) throws SQLException {
		// Placeholders bind in the order table index, joins as a decimal string, id in table, then
		// uid, matching the column order passed to String.format.
		String sql = String.format("UPDATE %s SET %s = ?, %s = ?, %s = ? WHERE nid = ?", Index_Table_Name,
				"sub_node_table_index", "sub_aspect_table_joins", "sub_id_in_table");
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setInt(1, newUniIndex.getSub_id());
		ps.setString(2, newUniIndex.getSubAspectJoin().toString());
		ps.setInt(3, newUniIndex.getIDInTable());
		ps.setInt(4, uid);
		ps.executeUpdate();
		BaseIndex.closeConnection(ps);
	}

	/**
	 * 获取同时含有name与desc属性的表，key为表名，value为subID
	 *
	 * @param conn
	 * @return
	 * @throws SQLException
	 */

	private Map<String, Integer> getTablesWithNameAndDesc(IConn conn) throws SQLException {

		// A self-join on ai_bitmap_attribute keeps the groups that contain both attr_id 1 and
		// attr_id 2. Every sub table using one of those groups is then returned as table name
		// mapped to sub id. The IN list gets one placeholder per group id; for example, three
		// groups give "in (? ,? ,? )".
		List<Integer> gids = new ArrayList<>();
		Map<String, Integer> tables = new HashMap<>();
		// 获取同时含有属性1与属性2的属性组id
		String sql = new StringBuilder("SELECT map1.gid FROM ").append("(SELECT gid FROM ").append("ai_bitmap_attribute")
				.append(" WHERE attr_id=1) map1 INNER JOIN ").append("(SELECT gid FROM ")
				.append("ai_bitmap_attribute").append(" WHERE attr_id=2) map2 WHERE map1.gid=map2.gid").toString();
		ResultSet rs = conn.executeQuery(sql);
		while (rs.next()) {
			gids.add(rs.getInt(1));
		}
		// 根据属性组id选择表
		StringBuffer buffer = new StringBuffer("select sub_table_name,sub_id from ").append(SUBINDEX_TABLE_NAME)
				.append(" where attr_group_id in (");
		for (int i = 0; i < gids.size() - 1; i++) {
			buffer.append("? ,");
		}
		buffer.append("? )");
		String sql2 = buffer.toString();
		PreparedStatement ps2 = conn.prepareStatement(sql2);
		for (int i = 1; i <= gids.size(); i++) {
			ps2.setInt(i, gids.get(i - 1));
		}
		ResultSet rs2 = ps2.executeQuery();
		while (rs2.next()) {
			String tableName = rs2.getString(1);
			Integer subID = rs2.getInt(2);
			tables.put(tableName, subID);
		}
		BaseIndex.closeConnection(rs);
		BaseIndex.closeConnection(rs2, ps2);
		return tables;
	}

	/**
	 * Resolves each attribute id of the group to its ai_meta_attribute row, keyed by attribute
	 * name. Ids with no meta row are skipped. An empty map makes callers report
	 * ATTRIBUTES_NOT_FOUND.
	 */
	private Map<String, AttributeInfo> getAttributes(int attrGroup, IConn conn) throws SQLException {

		List<Integer> attrIdList = getAttributeIds(attrGroup, conn);
		Map<String, AttributeInfo> results = new HashMap<>();
		String sql = "SELECT * FROM " + META_ATTR_TABLE_NAME + " WHERE attr_id = ?";

		for (Integer id : attrIdList) {
			PreparedStatement queryAttr = conn.prepareStatement(sql);
			queryAttr.setInt(1, id);
			ResultSet queryResult = queryAttr.executeQuery();
			if (queryResult.next()) {
				AttributeInfo info = new AttributeInfo();
				String attrName = queryResult.getString("attribute_name");
				String attrType = queryResult.getString("attribute_type");
				int attrLength = queryResult.getInt("attribute_length");
				info.setName(attrName);
				info.setLength(attrLength);
				info.setType(attrType);
				results.put(attrName, info);
			}

			BaseIndex.closeConnection(queryResult, queryAttr);
		}
		return results;
	}

	// 更新表项，根据NodeData的属性更新对应的属性值

	private void updateNodeTable(String table, Map<String, AttributeInfo> attributes, int nodeId, AiData nodeData,
			IConn conn) throws SQLException {
		// The SET clause lists back-quoted columns whose value reads as a non-null string, for
		// example "UPDATE t  SET `name`=?,`desc`=? where node_id=12". The second loop binds in the
		// entrySet order of the same unchanged map, which matches the keySet order of the first.
		// text and varchar bind as strings; int and bigint are parsed with Integer.parseInt.
		PreparedStatement ps = null;
		StringBuilder sql = new StringBuilder("UPDATE ").append(table).append("  SET ");

		// attributes是nodeData的超集
		for (String k : attributes.keySet()) {
			if (nodeData.get(k, String.class) == null)
				continue;
			sql.append(new StringBuilder("`").append(k).append("`=?,").toString());
		}
		sql.deleteCharAt(sql.length() - 1);
		sql.append(new StringBuilder(" where node_id=").append(nodeId).toString());
		ps = conn.prepareStatement(sql.toString());

		int i = 0;
		for (Map.Entry<String, AttributeInfo> attr : attributes.entrySet()) {
			switch (attr.getValue().getType()) {
				case "text":
				case "varchar":
					if (nodeData.get(attr.getKey(), String.class) != null) {
						ps.setString(i + 1, nodeData.get(attr.getKey(), String.class));
						i++;
					}
					break;
				case "int":
					if (nodeData.get(attr.getKey(), String.class) != null) {
						ps.setInt(i + 1, Integer.parseInt(nodeData.get(attr.getKey(), String.class)));
						i++;
					}
					break;
				case "bigint":
					if (nodeData.get(attr.getKey(), String.class) != null) {
						ps.setInt(i + 1, Integer.parseInt(nodeData.get(attr.getKey(), String.class)));
						i++;
					}
					break;
			}
		}
		ps.executeUpdate();
		BaseIndex.closeConnection(ps);
	}

	/**
	 * Deletes the sub-table row first and then the uid's index row, both on the caller's
	 * connection.
	 */
	private void deleteNodeData(String tablename, int nid, int nodeID, IConn conn) throws SQLException {
		// 删除subnode中的数据
		deleteNodeFromTable(tablename, nodeID, conn);

		// 在uni_node中删除该项
		deleteNodeFromUnindex(nid, conn);
	}

	private void deleteNodeFromUnindex(int nid, IConn conn) throws SQLException {
		String sql1 = "DELETE FROM " + Index_Table_Name + " WHERE nid =?";
		PreparedStatement ps = conn.prepareStatement(sql1);
		ps.setInt(1, nid);
		ps.executeUpdate();
		BaseIndex.closeConnection(ps);
	}

	private void deleteNodeFromTable(String tablename, int nodeId, IConn conn) throws SQLException {
		// 删除subnode中的数据
		String sql0 = new StringBuilder("DELETE FROM ").append(tablename).append(" where node_id=?").toString();
		PreparedStatement ps = conn.prepareStatement(sql0);
		ps.setInt(1, nodeId);
		ps.executeUpdate();
		BaseIndex.closeConnection(ps);
	}

	/**
	 * Derives a hybrid's text from its children. desc joins the child descs with single spaces,
	 * name is the child uids written back to back followed by desc abbreviated to 50 characters,
	 * and comments equals name. For example, uid 12 "red" and uid 7 "apple" give desc "red apple"
	 * and name "127red apple". Only fields still null in nd are filled.
	 */
	private void generateHybridNode(NodeData nd, List<BaseVertex> vertices) throws IOException {
		StringBuilder name = new StringBuilder();
		StringBuilder desc = new StringBuilder();
		StringBuilder comments = new StringBuilder();

		for (BaseVertex data : vertices) {
			desc.append(data.getDesc()).append(" ");
			name.append(data.getUid());
		}
		if (desc.length() != 0) {
			desc.deleteCharAt(desc.length() - 1);
		}
		// commons-lang3 abbreviate keeps a string of up to 50 characters unchanged and otherwise
		// cuts it to 47 characters plus "...".
		name.append(org.apache.commons.lang3.StringUtils.abbreviate(desc.toString(), 50));
		comments.append(name);
		if (nd.getName() == null)
			nd.setName(name.toString());
		if (nd.getDesc() == null)
			nd.setDesc(desc.toString());
		if (nd.get("comments", String.class) == null)
			nd.set("comments", comments.toString());
	}

	/**
	 * Holds one column definition read from ai_meta_attribute. Equality and hash cover type, name
	 * and length together.
	 */
	private static class AttributeInfo {

		private String type;
		private String name;
		private int length;

		public AttributeInfo() {
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getLength() {
			return length;
		}

		public void setLength(int length) {
			this.length = length;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + length;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			AttributeInfo other = (AttributeInfo) obj;
			if (length != other.length)
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (type == null) {
				if (other.type != null)
					return false;
			} else if (!type.equals(other.type))
				return false;
			return true;
		}

	}

	/**
	 * 40960 is the initial capacity of nodeCache, the debug sample limit and twice the batch size
	 * of getMissedNodes. nodeCache is a static synchronized WeakHashMap from sub table id to the
	 * uids in that table. Its entries can disappear once their keys are no longer referenced, and
	 * a miss only makes findNodesBySubID query again.
	 */
	private static final int _CACHE_SIZE = 10 * 4096;

	/**
	 * for query speed up
	 */
	private static Map<Integer, Collection<Integer>> nodeCache = Collections
			.synchronizedMap(new WeakHashMap<>(_CACHE_SIZE));

	/**
	 * 查询结果：子表的subID与该子表中的node_id
	 */
	private static class SearchResult{
		/**
		 * Holds the sub table id and node_id of one LIKE hit in find. Both start at -1 until set.
		 */
		private int subID;
		private int nodeID;
		
		public SearchResult() {
			subID = -1;
			nodeID = -1;
		}

		public int getSubID() {
			return subID;
		}

		public void setSubID(int subID) {
			this.subID = subID;
		}

		public int getNodeID() {
			return nodeID;
		}

		public void setNodeID(int nodeID) {
			this.nodeID = nodeID;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + nodeID;
			result = prime * result + subID;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SearchResult other = (SearchResult) obj;
			if (nodeID != other.nodeID)
				return false;
			if (subID != other.subID)
				return false;
			return true;
		}
	}
	


}
