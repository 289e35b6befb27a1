package ai.vertex.set.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.set.BaseSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * This is the default usable facade for a BaseSet object.
 * It finds the sub-index table from the backing table name.
 */
public class DefaultSetImpl extends BaseSet {
	/**
	 * Only the two-argument constructor sets this, and getSubIndex looks the sub index up from it.
	 */
	private String tableName;
	public DefaultSetImpl(){
	}
	public DefaultSetImpl(String name) {
		super(name);
	}

	/**
	 * Create with value from db
	 * @param tablename the backing table for the type of original set
	 * @param nodeId the node id.
	 */
	public DefaultSetImpl(String tablename, int nodeId){
		this.setNode_id(nodeId);
		this.tableName = tablename;
		IConn conn = new Conn();
		String sql = new StringBuilder("select `name`, `desc`,`sid` from ")
		.append(tablename).append(" where node_id=")
		.append(nodeId).toString();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			// An empty result throws IllegalArgumentException. The catch only takes SQLException,
			// so it reaches the caller after finally closes the connection.
			if (!rs.isBeforeFirst()) {
				throw new IllegalArgumentException(String.format("Node with node id %d not in table %s", nodeId, this.tableName));
			}
			while(rs.next()){
				this.setName(rs.getString("name"));
				this.setDesc(rs.getString("desc"));
				this.setSid(rs.getInt("sid"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally{
			BaseIndex.closeConnection(rs, conn);
		}
	}

	@Override
	public List<BaseSet> dumpItemsWithSid(int sid) {
		return null;
	}

	@Override
	protected int saveToLocal(IConn conn) {
		// This returns 0 rather than a negative id, so saveNode goes on to the index and set
		// writes.
		return 0;
	}

	@Override
	public int getSubIndex() {
		return SubNode.getSubIndex(tableName);
	}
}
