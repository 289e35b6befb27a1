/*
 * Repairs stored graph data in four ways. getBrokenNodes builds a gid-to-nid map with a map-reduce
 * pass over hybrid node tables, deletes local bitmaps whose gid is not in that map, and reports
 * the nids of groups whose bitmap dimensions do not match the group size.
 * correctGroupBitmapSequence finds inconsistent groups and renumbers their sequences in one
 * transaction. Duplicate uids, found by equal long hash encoding or by equal normalized
 * description, are merged by adjustEdgeAndBitGroup. That method points edges and bitmaps at one
 * kept uid and then deletes the others through the shared static repository.
 */
package ai.utils.db;

import ai.core.AiGlobalCore;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.NodeDataMapper;
import ai.dao.store.NodeRepository;
import ai.edge.BaseEdge;
import ai.index.subindex.impl.SubAspect;
import ai.index.subindex.impl.SubNode;
import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniHashEntry;
import ai.index.unindex.impl.UniNode;
import ai.mapping.bitmap.GroupBitmap;
import ai.mapping.bitmap.impl.BitGroup;
import ai.mr.IMapper;
import ai.mr.IRContainer;
import ai.mr.IReducer;
import ai.mr.container.DataCleanContainer;
import ai.mr.reduce.QueryReducer;
import ai.utils.StringUtils;
import ai.vertex.node.NodeData;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CleanNodeUtils {
	/**
	 * Shared by getMissedNodes and by the node deletions in adjustEdgeAndBitGroup.
	 */
	private final static NodeRepository repository = new NodeRepository();
	
	public static List<Integer> getMissedNodes(){
		return repository.getMissedNodes();
	}
	
	/**
	 * 脏数据，即bitmap已固化，但其中的uid对应的节点已被删除或者节点的bitmap不完整
	 */
	public static Set<Integer> getBrokenNodes(){
		Map<Integer,Integer> hybirdGidNidMap = null;
		try {
			// Builds the map with a full map-reduce scan, so this call is the costly step. Gids
			// missing from it are treated as orphaned below.
			hybirdGidNidMap = gethybirdGidNidMap();
		} catch (IOException e) {
			e.printStackTrace();
			return new HashSet<>(); // 没有映射表时不能判断，也不删除任何分组
		}
		
		BitGroup bitGroup = new BitGroup();
		List<Integer> bitmapGids= bitGroup.getBitmapGid();
		// Deletes any bitmap gid that has no key in the map from local storage.
		for(Integer gid:bitmapGids) {
			if(!hybirdGidNidMap.keySet().contains(gid)) {
				BitGroup.deleteToLocal(gid);
			}
		}
		
		List<GroupBitmap> bitmapList = bitGroup.getGroupBitmap();
		
		Set<Integer> brokenHybirdNid = new HashSet<>();
		// Groups the bitmaps by gid, so each set holds all the bitmaps of one group.
		Map<Integer,Set<GroupBitmap>> gidSeqMap = new HashMap<>();
		for(GroupBitmap bitmap:bitmapList) {
			if(!gidSeqMap.containsKey(bitmap.getGid())) {
				gidSeqMap.put(bitmap.getGid(), new HashSet<GroupBitmap>());
			}
			gidSeqMap.get(bitmap.getGid()).add(bitmap);
		}
		
		for(Map.Entry<Integer, Set<GroupBitmap>> entry : gidSeqMap.entrySet()) {
			Set<GroupBitmap> bitmapSet = entry.getValue();
			// A group counts as broken when any of its bitmaps declares a dimension different from
			// the number of bitmaps in the group. For example, three bitmaps with one of dimension
			// 4 flag that gid's nid. The result set holds each nid once.
			int seqSize = bitmapSet.size();
			for(GroupBitmap bitmap:bitmapSet) {
				if(bitmap.getDimension() != seqSize) {
					brokenHybirdNid.add(hybirdGidNidMap.get(bitmap.getGid()));
				}
			}
		}
		
		return brokenHybirdNid;
	}
	
	/**
	 * Gets the hybrid table ids, collects all their uids and splits them into batches. Each batch
	 * is given to a NodeDataMapper, and every mapper shares the same repository, uid list and
	 * result map. The concurrent map is returned after the container has run and closed.
	 */
	public static Map<Integer,Integer> gethybirdGidNidMap() throws IOException{
		//获取索引表id
		SubNode subNode = new SubNode();
		List<Integer> hybirdTableIds = subNode.getHybirdTableIds();
		
		//获取uids
		UniNode uniNode = new UniNode();
		// Wrapped as a synchronized list because every mapper gets this one list.
		List<Integer> uids = Collections.synchronizedList(uniNode.getAllUids(hybirdTableIds));
		
		
		NodeRepository repo = new NodeRepository();
		Map<Integer,Integer> hybirdGidNidMap = new ConcurrentHashMap<>();
		
		int batchSize = AiGlobalCore.DATA_CLEAN_BATCH_SIZE;
		int totalCount = uids.size();
		// Gives the number of batch indexes, not an exact ceiling. 2500 uids with batch size 1000
		// give 3 indexes, and so do 2000 uids. A batch size of 0 throws ArithmeticException.
		int size = totalCount / batchSize + 1;
		
		//size实际上就是map的数量
		try(IRContainer container = new DataCleanContainer(AiGlobalCore.DATA_CLEAN_MR_SIZE)) {
			for (int i = 0; i < size; i++) {
				Map<String, Object> params = new HashMap<>();
				params.put(AiGlobalCore.CLEAN_BATCH_SIZE, batchSize);
				params.put(AiGlobalCore.CLEAN_BATCH_INDEX, i);
				params.put(AiGlobalCore.NODE_REPO, repo);
				params.put(AiGlobalCore.ALL_NODE_UIDS, uids);
				// Each mapper writes its pairs into this one map, which becomes the method's
				// return value.
				params.put(AiGlobalCore.HYBIRD_GID_NID_MAP, hybirdGidNidMap);
				
				IMapper mapper = new NodeDataMapper();
	
				mapper.setParameters(params);
				container.registerMapper(mapper);
			}
			// 设置你的reducer
			IReducer  qaReducer = new QueryReducer();
			container.registerReducer(qaReducer);
			// 开始运行
			container.Init().running();
		}
		
		return hybirdGidNidMap;
	}

	/**
	 * Groups the bitmaps by gid. Groups that fail checkSequence are renumbered as whole groups.
	 */
	public static void correctGroupBitmapSequence() {
		BitGroup bitGroup = new BitGroup();
		List<GroupBitmap> bitmapList = bitGroup.getGroupBitmap();
		
		Map<Integer,Set<GroupBitmap>> gidSeqMap = new HashMap<>();
		for(GroupBitmap bitmap:bitmapList) {
			if(!gidSeqMap.containsKey(bitmap.getGid())) {
				gidSeqMap.put(bitmap.getGid(), new HashSet<GroupBitmap>());
			}
			gidSeqMap.get(bitmap.getGid()).add(bitmap);
		}
		
		Map<Integer,Set<GroupBitmap>> errorSeqMap = new HashMap<>();
		for(Map.Entry<Integer, Set<GroupBitmap>> entry : gidSeqMap.entrySet()) {
			int gid = entry.getKey();
			Set<GroupBitmap> bitmapSet = entry.getValue();
			if(!checkSequence(bitmapSet)) {
				errorSeqMap.put(gid, bitmapSet);
			}
		}
		refreshBitmapGroup(errorSeqMap);
	}
	
	/**
	 * For each gid, sorts its bitmaps by current sequence and rewrites the sequences as 1..n, all
	 * on one connection. An SQLException rolls back the updates of every group, and the connection
	 * is always closed. For example, sequences 2, 5, 9 become 1, 2, 3.
	 */
	public static void refreshBitmapGroup(Map<Integer,Set<GroupBitmap>> seqs){
		BitGroup bitGroup = new BitGroup();
		IConn conn = new Conn();
		try {
			// Autocommit is off so that every group's updates commit together at the single commit
			// below.
			conn.setAutoCommit(false);
		
			for(Map.Entry<Integer, Set<GroupBitmap>> entry : seqs.entrySet()) {
				// Copied into a list from a HashSet, so bitmaps with equal sequences keep an
				// unspecified relative order after the sort.
				List<GroupBitmap> bitmapSet = new ArrayList<>(entry.getValue());
				// 按现有的顺序重新编号
				Collections.sort(bitmapSet, new Comparator<GroupBitmap>() {
					@Override
					public int compare(GroupBitmap a, GroupBitmap b) {
						return Integer.compare(a.getSequence(), b.getSequence());
					}
				});
				// Numbering starts at 1 and follows the sorted order.
				int i=1;
				for(GroupBitmap bitmap : bitmapSet) {
					bitGroup.updateBitmapSeq(bitmap.getMapId(),i++, conn);
				}
			}
			
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			conn.close();
		}
	}
	
	/**
	 * Returns true only if every bitmap's dimension equals the group size and no two sequences are
	 * equal. Sequences 1, 2, 2 in a group of three fail. Sequences 1, 2, 5 pass, because only
	 * distinctness is tested.
	 */
	private static boolean checkSequence(Set<GroupBitmap> bitmapSet) {
		int seqSize = bitmapSet.size();
		Set<Integer> seqSet = new HashSet<>();
		for(GroupBitmap bitmap:bitmapSet) {
			if(bitmap.getDimension() != seqSize) {
				return false;
			}
			seqSet.add(bitmap.getSequence());
		}
		
		if(seqSet.size() == seqSize) {
			return true;
		}
		return false;
	}

	/**
	 * Merges uids that share a long hash encoding, keeping the first uid of each group.
	 */
	public static void cleanDuplicate() {
		UniHash uniHash = new UniHash();
		List<UniHashEntry> hashEntryList = uniHash.findAllHashEntry();
		
		adjustEdgeAndBitGroup(getDuplicateHashEntry(hashEntryList));
	}
	
	/**
	 * Resolves the alias to a table and merges nodes of that table whose normalized descriptions
	 * are equal.
	 */
	public static void cleanNodeTableDuplicate(String tableAlias) {
		SubNode subNode = new SubNode();
		String table = subNode.getTableByAlias(tableAlias);
		
		List<NodeData> nodes = getNodeData(table);
		List<List<Integer>> duplicateNodeTuples = getDuplicateNodeTuples(nodes);
		adjustEdgeAndBitGroup(duplicateNodeTuples);
	}
	
	/**
	 * In each tuple, the first uid is kept and every later uid is folded into it. Parent and child
	 * edge references in the aspect table for each sub id are rewritten, bitmap uids are replaced,
	 * and then the node is deleted. References are rewritten before deletion so nothing points at
	 * the removed uid. A failed deletion is printed and the loop goes on.
	 */
	public static void adjustEdgeAndBitGroup(List<List<Integer>> duplicateNodeTuples) {
		SubAspect subAspect  = new SubAspect();
		UniNode uniNode = new UniNode();
		BitGroup bitGroup = new BitGroup();
		
		//获取所有的边表
		Map<Integer,String> aspectNameMap = subAspect.getAspectNameMap();
		
		//获取所有边关系引用，进行更新
		//将uid映射到所在节点表中，将重复的节点删除物理删除
		
		//更新bitmap
		
		
		for(List<Integer> nodeTuples:duplicateNodeTuples) {
			// For tuples from getDuplicateNodeTuples or getDuplicateHashEntry, this is the uid
			// that came first in the input list.
			int newUID = nodeTuples.get(0);
			for(int i=1;i<nodeTuples.size();i++) {
				int uid = nodeTuples.get(i);
				List<Integer> subIDs = uniNode.getSubIDs(uid);
				
				for(int subID:subIDs) {
					// Looks up the edge table name by sub id in the aspect map.
					String aspectTable = aspectNameMap.get(subID);
					BaseEdge.updateParentUID(aspectTable, uid, newUID);
					BaseEdge.updateChildUID(aspectTable, uid, newUID);
				}
				
				bitGroup.updateBitmapUid(uid, newUID);
				
				// 连同索引与hash一起删除被合并的节点
				try {
					repository.deleteNode(uid);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Maps uid to raw description over all given tables and skips null or empty descriptions. A
	 * uid seen in a later table overwrites the earlier value.
	 */
	public static Map<Integer,String> getDescMap(String[] tables){
		Map<Integer,String> descMap = new HashMap<>();
		List<NodeData> nodes = new ArrayList<>();
		UniNode uniNode = new UniNode();
		for(String tb:tables) {
			nodes.addAll(uniNode.getDescByTable(SubNode.getSubIndex(tb), tb));
		}
		
		for(NodeData node:nodes) {
			String desc = node.getDesc();
			if(desc == null || desc.equals("")) {
				continue;
			}
			
			descMap.put(node.getUID(), desc);
		}
		return descMap;
	}
	
	/**
	 * Returns the table's nodes with each description replaced by StringUtils.toPureText(desc, 3).
	 * Nodes whose description is null or empty, before or after that conversion, are dropped. The
	 * NodeData objects are changed in place.
	 */
	public static List<NodeData> getNodeData(String table){
		UniNode uniNode = new UniNode();
		List<NodeData> nodes = new ArrayList<>();
		for(NodeData node:uniNode.getDescByTable(SubNode.getSubIndex(table), table)) {
			String desc = node.getDesc();
			if(desc == null || desc.equals("")) {
				continue;
			}
			node.setDesc(StringUtils.toPureText(desc, 3));
			if(!node.getDesc().equals("")) {
				nodes.add(node);
			}
		}
		
		return nodes;
	}
	
	/**
	 * Groups uids by exact description string and returns only the groups with two or more uids.
	 * Each group lists uids in input order, while the groups come in HashMap order. For example,
	 * descriptions a, b, a on uids 4, 5, 6 give [[4, 6]].
	 */
	public static List<List<Integer>> getDuplicateNodeTuples(List<NodeData> nodes){
		List<List<Integer>> duplicateNodeTuples = new ArrayList<>();
		Map<String,List<Integer>> dupMap = new HashMap<>();
		for(int i=0;i<nodes.size();i++) {
			NodeData node = nodes.get(i);
			if(dupMap.containsKey(node.getDesc())) {
				dupMap.get(node.getDesc()).add(node.getUID());
			}
			else {
				List<Integer> dupList = new ArrayList<>();
				dupList.add(node.getUID());
				dupMap.put(node.getDesc(), dupList);
			}
		}
		
		for(String key:dupMap.keySet()) {
			List<Integer> dupList = dupMap.get(key);
			if(dupList.size()>1) {
				duplicateNodeTuples.add(dupList);
			}
		}
		return duplicateNodeTuples;
	}
	
	/**
	 * Does the same grouping as getDuplicateNodeTuples, keyed by the entry's long encoding.
	 */
	public static List<List<Integer>> getDuplicateHashEntry(List<UniHashEntry> nodes){
		List<List<Integer>> duplicateNodeTuples = new ArrayList<>();
		Map<String,List<Integer>> dupMap = new HashMap<>();
		for(int i=0;i<nodes.size();i++) {
			UniHashEntry node = nodes.get(i);
			if(dupMap.containsKey(node.getLongEncoding())) {
				dupMap.get(node.getLongEncoding()).add(node.getUid());
			}
			else {
				List<Integer> dupList = new ArrayList<>();
				dupList.add(node.getUid());
				dupMap.put(node.getLongEncoding(), dupList);
			}
		}
		
		for(String key:dupMap.keySet()) {
			List<Integer> dupList = dupMap.get(key);
			if(dupList.size()>1) {
				duplicateNodeTuples.add(dupList);
			}
		}
		return duplicateNodeTuples;
	}
}
