package ai.vertex.set;

import ai.dao.IConn;
import ai.mapping.bitmap.impl.BitSet;
import ai.vertex.node.BaseNode;
import ai.vertex.node.NodeData;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Subclasses supply saveToLocal and dumpItemsWithSid. saveNode writes the local row, the index
 * entry and the set bit in one transaction, in that order.
 */
public abstract class BaseSet extends BaseNode {
	public BaseSet() {
		super();
	}
	public BaseSet(String name) {
		super(name);
	}
	private int sid=-1;
	/**
	 * line number in the set
	 */
	private int seq = -1;
	private int dimension;
	private int seq_index;
	@Override
	public int saveNode() {
		int result = -1;
		IConn conn = this.getCurrentConn();
    	try{
	    	conn.setAutoCommit(false);
	    	// This has to run before saveToLocal, because subclasses write getSetId() into the
	    	// local row.
	    	if (this.sid < 0) this.sid = BitSet.getNextAvailableSid(); // 本地表的行要带上集合的sid
			this.setNode_id(this.saveToLocal(conn));
			// A negative node id means the local insert failed. The index and the set are then
			// left untouched and -1 is returned.
			if (this.getNode_id() < 0) { // 本地表写入失败
				conn.rollback();
				return result;
			}
			this.setUid(this.saveToIndex(conn));
	    	// The value returned by the bit set replaces the sid chosen above.
	    	this.sid = this.saveToSet(conn);
			conn.commit();
			// The caller gets the uid from the index, not the node id, and gets -1 after any
			// exception.
			result = this.getUid();
    	}catch(Exception e){
    		e.printStackTrace();
    		try {
				conn.rollback();
			} catch (SQLException e1) {
			}
    	}finally{
    		if(conn!=null){
    		    conn.close();
    		    conn=null;
    		}
    	}
		return result;
	}
	/**
	 * Adds this node to the bit set, defaulting the sequence to 1.
	 * @param conn
	 * @return
	 */
	protected int saveToSet(IConn conn){
		// The initial -1, or any other negative sequence, becomes 1 before the node reaches the
		// bit set.
		if(this.seq<0){this.seq=1;}
		return new BitSet().addNode(this, conn);
	}
	/**
	 * @param sid the set ID
	 * @return
	 */
	public int setSetId(int sid){
		this.sid = sid;
		return sid;
	}
	/**
	 * 
	 * @param seq Indicates line number in a matrix, equals to a bit or a vertex
	 * @return
	 */
	public int setSequence(int seq){
		this.seq = seq;
		return seq;
	}
	public int getSequence(){
		return this.seq;
	}
	public int getSetId(){
		return this.sid;
	}
	public int getDimension(){
		return this.dimension;
	}
	/**
	 * select a participating setbit
	 * @return
	 */
	public int selectSet(int sid, int seq){
		this.sid = sid;
		this.seq = seq;
		return sid;
	}
	
	/**
	 * Default method for getting a participating setbit
	 * @return
	 */
	public int selectSet(){
		// Without arguments, a fresh sid is taken and the sequence starts at 1.
		int sid = BitSet.getNextAvailableSid();
		int seq = 1;
		return this.selectSet(sid, seq);
	}
	/**
	 * @return the sid
	 */
	public int getSid() {
		return sid;
	}
	/**
	 * @param sid the sid to set
	 */
	public void setSid(int sid) {
		this.sid = sid;
	}
	/**
	 * @return the seq
	 */
	public int getSeq() {
		return seq;
	}
	/**
	 * @param seq the seq to set
	 */
	public void setSeq(int seq) {
		this.seq = seq;
	}
	/**
	 * @return the seq_index
	 */
	public int getSeq_index() {
		return seq_index;
	}
	/**
	 * @param seq_index the seq_index to set
	 */
	public void setSeq_index(int seq_index) {
		this.seq_index = seq_index;
	}
	/**
	 * @param dimension the dimension to set
	 */
	public void setDimension(int dimension) {
		this.dimension = dimension;
	}
	
	/**
	 * Dump all the items with a sid(set ID)
	 * @param sid
	 * @return a List of items with a sid in the database
	 */
	public abstract List<BaseSet> dumpItemsWithSid(int sid);
	public static List<Integer> addSet(String alias, List<NodeData> setData) throws IOException {
		return repository.addSet(alias, setData);
	}
	public static List<NodeData> getSet(int sid) throws IOException {
		return repository.getSet(sid);
	}
}
