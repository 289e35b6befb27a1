/*
 * Immutable triple pairing a dictionary entry's data, of any type, with its did and the
 * sub-dictionary that holds it.
 */
package ai.index;

import ai.index.subindex.SubDictInfo;

/**
 * 字典中的一个词条：数据、did 与所在的子字典
 */
public class DictEntry<T> {
	private final T data;
	private final int did;
	private final SubDictInfo subDict;

	public DictEntry(T data, int id, SubDictInfo subDict) {
		this.data = data;
		this.did = id;
		this.subDict = subDict;
	}

	public T getData() {
		return data;
	}

	public int getDid() {
		return did;
	}

	public SubDictInfo getSubDict() {
		return subDict;
	}
}
