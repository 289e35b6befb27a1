/*
 * Holds one node set together with an encoding string and a conditional probability, exposed
 * through plain getters and setters; toString prints the probability and the encoding but not the
 * node set.
 */
package ai.dao.asynchron;

import java.util.List;

public class StructProbEntry {
	private double conditionalProb;
	private String encoding;
	private List<Integer> nodeSet;

	public double getConditionalProb() {
		return conditionalProb;
	}

	public void setConditionalProb(double conditionalProb) {
		this.conditionalProb = conditionalProb;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public List<Integer> getNodeSet() {
		return nodeSet;
	}

	public void setNodeSet(List<Integer> nodeSet) {
		this.nodeSet = nodeSet;
	}

	@Override
	@SuppressWarnings("nls")
	public String toString() {
		return new StringBuilder("StructProbEntry [conditionalProb=").append(conditionalProb).append(", encoding=")
				.append(encoding).append("]").toString();
	}
}
