package ai.vertex;

import java.math.BigInteger;

/**
 * the subject object does not have nid, therefore, the subject node is a stub
 */
public class StubVertex extends BaseVertex {

	public StubVertex(int uid) {
		this.setUid(uid);
		// Nid -1 marks a subject that has no nid.
		this.setNid(-1);
		this.setSubAspectJoin(new BigInteger("0"));
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public String getDesc() {
		return null;
	}

	@Override
	public String getHash() {
		// getDesc always returns null, so the hash of a stub is always null.
		return this.getDesc();
	}
}
