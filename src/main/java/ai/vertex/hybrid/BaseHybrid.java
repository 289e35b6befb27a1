/*
 * Holds the state hybrid nodes share: name, description, group id, keyword group id, comments, a
 * sub-node id and an attached BaseAspect, which subclasses fill from their own tables. The hash is
 * the name and the sub id is node_id. Static defineHybrid, deleteHybrid and updateHybrid forward
 * writes to the repository shared through BaseVertex and return whatever int it gives back.
 */
package ai.vertex.hybrid;

import ai.aspect.BaseAspect;
import ai.vertex.BaseVertex;
import ai.vertex.node.NodeData;

import java.io.IOException;

/**
 * Basic information about a hybrid node.
 */
public abstract class BaseHybrid extends BaseVertex {
	private int node_id;

	/**
	 * Returns the same field as getGid.
	 */
	public int getGroupId() {
		return this.gid;
	}

	public int getNode_id() {
		return this.node_id;
	}

	public void setNode_id(int node_id) {
		this.node_id = node_id;
	}

	private String name;
	private String desc;
	private int gid;
	/**
	 * Stays 1 until setKeyword_group_id changes it; Operation.saveToLocal writes this value into
	 * the keyword_group_id column.
	 */
	private int keyword_group_id = 1;

	/**
	 * the comment is used as the parse tree
	 */
	private String comments;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	/**
	 * record the embedded sub node comments
	 */
	@Override
	public String getComments() {
		return comments;
	}

	@Override
	public String setComments(String comments) {
		// Returns the stored text so callers can set and use it in one step.
		this.comments = comments;
		return this.comments;
	}

	@Override
	public String getDesc() {
		return desc;
	}

	@Override
	public String getHash() {
		return this.getName();
	}

	@Override
	public int getSubId() {
		return node_id;
	}

	public int getKeyword_group_id() {
		return keyword_group_id;
	}

	public void setKeyword_group_id(int keyword_group_id) {
		this.keyword_group_id = keyword_group_id;
	}

	private BaseAspect baseAspect;

	public BaseAspect getBaseAspect() {
		return baseAspect;
	}

	public void setBaseAspect(BaseAspect baseAspect) {
		this.baseAspect = baseAspect;
	}

	public static int defineHybrid(final String alias, final NodeData nodeData, final Iterable<Integer> childNodes)
			throws IOException {
		return repository.defineHybrid(alias, nodeData, childNodes);
	}

	public static int deleteHybrid(final int uid) throws IOException {
		return repository.deleteHybrid(uid);
	}

	public static int updateHybrid(final int uid, final NodeData nodeData, final Iterable<Integer> childNodes)
			throws IOException {
		return repository.updateHybrid(uid, nodeData, childNodes);
	}
}
