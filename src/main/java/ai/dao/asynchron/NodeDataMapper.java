/*
 * Loads each node of one uid batch from a NodeRepository and records its "gid" against its UID in
 * a map the caller passes in the parameters. The returned list is always empty, so the only result
 * is what is written into that map. The batch slice comes from the size and index parameters, as
 * in the other cleaning mappers.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalCore;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.NodeRepository;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.vertex.node.NodeData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <h1>NodeDataMapper</h1><br>
 */
public class NodeDataMapper extends BaseMapper implements IMapper {
	
	/**
	 * 优先级
	 */
	protected int priority;

	/* (non-Javadoc)
	 * @see ai.mr.mapper.BaseMapper#myMapping()
	 */
	@Override
	public List<?> myMapping() {
		Integer batchSize = (Integer) this.getParameters().get(AiGlobalCore.CLEAN_BATCH_SIZE);
		Integer count = (Integer) this.getParameters().get(AiGlobalCore.CLEAN_BATCH_INDEX);
		NodeRepository repo = (NodeRepository) this.getParameters().get(AiGlobalCore.NODE_REPO);
		List<Integer> allUids = (List<Integer>) this.getParameters().get(AiGlobalCore.ALL_NODE_UIDS);
		Map<Integer, Integer> hybirdGidNidMap = (Map<Integer, Integer>) this.getParameters().get(AiGlobalCore.HYBIRD_GID_NID_MAP);
		
		// For batchSize 50 and count 2 the slice is [100, 150), clipped to the size of the uid
		// list.
		int start = batchSize * count;
		int end = start + batchSize;

		// 上界可能超界
		end = end > allUids.size() ? allUids.size() : end;
		List<NodeData> result = new ArrayList<>();

		// 记录每个节点的 gid -> uid 映射
		try (IConn conn = new Conn()) {
			for (int i = start; i < end; i++) {
				int nid = allUids.get(i);
				NodeData hybird = repo.getNode(nid, conn);
				// Nodes that are missing or have no gid are skipped. If two nodes share a gid, the
				// later uid in the slice overwrites the earlier one.
				if (hybird != null && hybird.get("gid", Integer.class) != null)
					hybirdGidNidMap.put(hybird.get("gid", Integer.class), hybird.getUID());
			}
		} catch (IOException e) {
			// An IOException from the loop or from closing the connection is printed, and the
			// entries already put in the map stay there.
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Returns the value from setPriority, or 0 if it was never set.
	 */
	@Override
	public int getPriority() {
		return this.priority;
	}

}
