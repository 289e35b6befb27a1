/*
 * Checks one batch of node uids and returns the uids whose row is no longer in its node table. Its
 * inputs come from getParameters(): the batch size and index, a UniNode, the full uid list, and a
 * map from table number to table name. For each uid in the slice, UniNode gives a table number and
 * a node id, and nodeExists queries that table over one connection opened for the whole batch.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalCore;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.unindex.impl.UniNode;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MissedNodeMapper extends BaseMapper implements IMapper{
	
	/* (non-Javadoc)
	 * @see ai.mr.mapper.BaseMapper#myMapping()
	 */
	@Override
	public List<?> myMapping() {
		
		Integer batchSize = (Integer) this.getParameters().get(AiGlobalCore.CLEAN_BATCH_SIZE);
		Integer count = (Integer) this.getParameters().get(AiGlobalCore.CLEAN_BATCH_INDEX);
		UniNode uniNode = (UniNode) this.getParameters().get(AiGlobalCore.UNI_NODE);
		List<Integer> uids = (List<Integer>) this.getParameters().get(AiGlobalCore.ALL_NODE_UIDS);
		Map<Integer, String> nodeTables = (Map<Integer, String>) this.getParameters().get(AiGlobalCore.NODE_TABLES);
		
		// For batchSize 100 and count 3 the slice is [300, 400), clipped to uids.size(). A start
		// at or past the end gives an empty result.
		int start = batchSize * count;
		int end = start + batchSize;
		
		// 上界可能超界
		end = end > uids.size() ? uids.size() : end;
		List<Integer> result = new ArrayList<>();
		
		
		IConn conn = new Conn();
		for (int i = start; i < end; i++) {
			Integer uid = uids.get(i);
			// Element 0 is the key into nodeTables and element 1 is the node id inside that table.
			int[] nodeTable = uniNode.getSubNodeTableInfo(uid,conn);
			String table = nodeTables.get(nodeTable[0]);
			int nodeId = nodeTable[1];
			int flag = nodeExists(table,nodeId,conn);
			if(flag == 0) {
				//无效节点（查询失败的 -1 不算）
				result.add(uid);
			}
		}
		conn.close();
		
		
		
		return result;
	}
	
	/**
	 * Returns the EXISTS value (1 or 0), or -1 when no row comes back or the query throws. SQL
	 * errors are printed and not rethrown. The table name is formatted into the text because
	 * placeholders bind only values.
	 */
	private int nodeExists(String table,int nodeId,IConn conn) {
		String sql = "SELECT EXISTS(SELECT * FROM %s WHERE node_id = ? limit 1);";
		sql = String.format(sql, table);
		
		int result = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, nodeId);
			rs = ps.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps);
		}
		
		return result;
	}

	/**
	 * 优先级
	 */
	protected int priority;

	
	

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
