/*
 * Serializable value object for one sentence or phrase pool entry, holding a dimension, table id,
 * processed flag, text and priority. Hashing and equality cover all five fields, so two entries
 * with the same text are unequal once their tid or priority differ.
 */
package ai.dao.asynchron;

import java.io.Serializable;

/**
 * <h1>PooledPhrase</h1><br>
 * 句子池与词组池中的条目
 */
public class PooledPhrase implements Serializable {

	private static final long serialVersionUID = 4208331951772618204L;

	private int dimension;
	private int tid;
	private int processed;
	private String text;
	/**
	 * Neither constructor sets this, so it starts at 0 until setPriority is called.
	 */
	private int priority;

	/**
	 * 新的条目（tid -1，未处理）
	 */
	public PooledPhrase(int dimension, String text) {
		this(dimension, -1, 0, text);
	}

	public PooledPhrase(int dimension, int tid, int processed, String text) {
		this.dimension = dimension;
		this.tid = tid;
		this.processed = processed;
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public int getDimension() {
		return dimension;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getProcessed() {
		return processed;
	}

	/**
	 * Mixes the same five fields that equals compares, so calling setTid or setPriority on an
	 * entry already held in a hash-based collection changes its hash and it can no longer be found
	 * there.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + dimension;
		result = prime * result + priority;
		result = prime * result + processed;
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime * result + tid;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PooledPhrase other = (PooledPhrase) obj;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		return dimension == other.dimension && priority == other.priority && processed == other.processed
				&& tid == other.tid;
	}

	@Override
	public String toString() {
		// tid and priority are left out, so two unequal entries can print the same text.
		return "PooledPhrase [text=" + text + ", dimension=" + dimension + ", processed=" + processed + "]";
	}
}
