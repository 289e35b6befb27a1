/*
 * Holds one edge as named fields of an AiData record created under the name "edge": the edge UID,
 * the parent and child node ids, an EdgeDirection and an optional SubIndexInfo. Each typed getter
 * reads back the field key its setter writes.
 */
package ai.edge.impl;

import ai.dao.AiData;
import ai.index.subindex.SubIndexInfo;

public class EdgeData extends AiData {
	
	public EdgeData() {
		super("edge");
	}
	
	/**
	 * Calls this() first so the "edge" record is set up before any field is written.
	 */
	public EdgeData(int uid, int parentId, int childId, EdgeDirection direction) {
		this();
		setUID(uid);
		setParentId(parentId);
		setChildId(childId);
		setDirection(direction);
	}
	
	public void setParentId(int parentID) {
		set("parent_uid", parentID);
	}
	
	public int getParentId() {
		return get("parent_uid", Integer.class);
	}
	
	public void setChildId(int childID) {
		set("child_uid", childID);
	}
	
	public int getChildId() {
		return get("child_uid", Integer.class);
	}
	
	public void setDirection(EdgeDirection direction) {
		set("direction", direction);
	}
	
	public EdgeDirection getDirection() {
		return get("direction", EdgeDirection.class);
	}
	
	public int getUID() {
		return get("UID", Integer.class);
	}
	
	public void setUID(int uid) {
		set("UID", uid);
	}
	
	public void setSubIndexInfo(SubIndexInfo info) {
		set("SubIndex", info);
	}
	
	public SubIndexInfo getSubIndexInfo() {
		return get("SubIndex", SubIndexInfo.class);
	}
	
}
