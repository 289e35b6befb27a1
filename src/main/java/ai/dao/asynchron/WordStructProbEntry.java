/*
 * A probability entry that also holds the kid and parsed word ids of one table row. Its toString
 * prints words, conditional probability and encoding, but not kid.
 */
package ai.dao.asynchron;

import java.util.List;

public class WordStructProbEntry extends StructProbEntry {
	
	private long kid;
	
	private List<Integer> words;

	public long getKid() {
		return kid;
	}

	public void setKid(long kid) {
		this.kid = kid;
	}

	public List<Integer> getWords() {
		return words;
	}
	
	public void setWords(List<Integer> words) {
		this.words = words;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("StructProbEntry [words=").append(words).append(", conditionalProb=")
				.append(getConditionalProb()).append(", encoding=").append(getEncoding()).append("]").toString();
	}

}
