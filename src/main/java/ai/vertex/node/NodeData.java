/*
 * Typed view over AiData's keyed storage for nodes: each accessor reads or writes one key (name,
 * desc, UID, subAspectJoins) with a fixed type, and every constructor chains to the no-argument
 * one so the data is tagged "node".
 */
package ai.vertex.node;

import ai.dao.AiData;

import java.math.BigInteger;
import java.util.Map;

public final class NodeData extends AiData {

	public NodeData() {
		super("node");
	}

	public NodeData(int uid, String desc, BigInteger mask) {
		this();
		setDesc(desc);
		setUID(uid);
		setSubAspectJoins(mask);
	}

	public NodeData(String name, String desc, int UID) {
		this();
		setName(name);
		setDesc(desc);
		setUID(UID);
	}

	public NodeData(String name, String desc, int UID, Map<String, Object> attrs) {
		this(name, desc, UID);
		setAttributes(attrs);
	}

	public String getName() {
		return get("name", String.class);
	}

	public void setName(String name) {
		set("name", name);
	}

	public String getDesc() {
		return get("desc", String.class);
	}

	public void setDesc(String desc) {
		set("desc", desc);
	}

	/**
	 * Unboxes the stored Integer, so if get returns null because no UID was set this throws a
	 * NullPointerException.
	 */
	public int getUID() {
		return get("UID", Integer.class);
	}

	public void setUID(int uid) {
		set("UID", uid);
	}

	public BigInteger getSubAspectJoins() {
		return get("subAspectJoins", BigInteger.class);
	}

	public void setSubAspectJoins(BigInteger mask) {
		set("subAspectJoins", mask);
	}

}
