/*
 * Resolves words to dictionary ids and back through UniDict, but accepts only ids whose
 * sub-dictionary alias is in the filter set given at construction; "*" accepts every id. Methods
 * without a connection open their own Conn and call the overloads that take one. getId(word, conn)
 * is the core single-word lookup and fills a shared cache, which batchDictIDLookup also reads and
 * fills. The write operations and both map views throw UnsupportedOperationException. Words not
 * found, or found only outside the filter, yield -1 or null.
 */
package ai.index;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.subindex.SubDictInfo;
import ai.index.subindex.impl.SubDict;
import ai.index.unindex.impl.UniDict;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class UniDictLookupDict implements AiTextDictionary {
	/**
	 * Sub-dictionary aliases an id must belong to; it is copied, so later changes to the caller's
	 * collection have no effect.
	 */
	private Set<String> filter;
	/**
	 * Word-to-id cache shared across threads. Weak keys let an entry vanish once its key string is
	 * no longer referenced elsewhere, so a hit is never guaranteed. Only ids that passed the
	 * filter are stored.
	 */
	private Map<String, Integer> wordLookupCache;

	public UniDictLookupDict(Collection<String> filter) {
		this.filter = new HashSet<>(filter);
		this.wordLookupCache = Collections.synchronizedMap(new WeakHashMap<>());
	}

	@Override
	public int getSubID() {
		return -1;
	}

	@Override
	public int getSubGroup() {
		return -1;
	}

	@Override
	public String getWord(int did) {
		UniDict uniDict = new UniDict();
		try (IConn conn = new Conn()) {
			// The text is read before the filter check, so an id outside the filter still runs the
			// text query and then yields null.
			String text = uniDict.getPlainText(did, conn);
			if (correctSubdict(did, conn)) {
				return text;
			}
			else {
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int getId(String word) {

		try (IConn conn = new Conn()) {
			return getId(word, conn);
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	public DictEntry<String> getEntry(String word) {
		try (IConn conn = new Conn()) {
			// The id comes from getId(word), which opens a connection of its own; conn serves only
			// the sub-dictionary check.
			int id = getId(word);
			if (id != -1) {
				SubDictInfo correctSub = getCorrectSubdict(id, conn);
				if (correctSub != null) {
					return new DictEntry<>(word, id, correctSub);
				}
			}

			return null;
		}
	}

	@Override
	public DictEntry<String> getEntry(int id) {
		try (IConn conn = new Conn()) {
			// getWord already applies the filter; getCorrectSubdict repeats the alias lookup to
			// obtain the SubDictInfo for the entry.
			String word = getWord(id);
			if (word != null) {
				SubDictInfo correctSub = getCorrectSubdict(id, conn);
				if (correctSub != null) {
					return new DictEntry<>(word, id, correctSub);
				}
			}

			return null;
		}
	}

	@Override
	public int putWord(String word) {
		throw new UnsupportedOperationException("Lookup only");
	}

	@Override
	public int putWord(String word, IConn conn) throws SQLException {
		throw new UnsupportedOperationException("Lookup only");
	}

	@Override
	public Map<Integer, String> asIdWordMap() {
		throw new UnsupportedOperationException("Currently unsupported");
	}

	@Override
	public Map<String, Integer> asWordIdMap() {
		throw new UnsupportedOperationException("Currently unsupported");
	}

	@Override
	public Map<String, Integer> batchDictIDLookup(Collection<String> words) {
		Map<String, Integer> result = new HashMap<>();
		// Words missing from the cache; only these go to the database.
		Set<String> filtered = new HashSet<>();
		for(String w : words) {
			if(wordLookupCache.containsKey(w)) {
				result.put(w, wordLookupCache.get(w));
			}
			else {
				filtered.add(w);
			}
		}
		StringBuilder lookupStrBuilder = new StringBuilder();
		for(String s : filtered) {
			lookupStrBuilder.append(s).append(" ");
		}
		UniDict uniDict = new UniDict();
		// Uncached words are joined with single spaces in HashSet order, e.g. {"a","b"} may become
		// "a b ".
		Map<String, Integer> found = uniDict.lookupByPlainText(lookupStrBuilder.toString());
		try (IConn conn = new Conn()) {
			// Each found id outside the filter is replaced by getId's filtered id for the same
			// word, which is -1 when none qualifies.
			for (Map.Entry<String, Integer> entry : found.entrySet()) {
				// 词在多个词典中时，取绑定词典中的did
				if (!correctSubdict(entry.getValue(), conn))
					entry.setValue(getId(entry.getKey(), conn));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			found.clear(); // 未经核对的did不返回也不缓存
		}
		// Drops words that have no id in the filter.
		found.values().removeAll(Collections.singleton(-1));
		result.putAll(found);
		
		// The cache receives every resolved pair, including words that lookupByPlainText returned
		// beyond those asked for. Those extra words are then trimmed from the returned map, so it
		// holds only requested words.
		wordLookupCache.putAll(result);
		
		result.keySet().retainAll(words);
		return result;
	}

	@Override
	public boolean wordExists(String word, IConn conn) throws SQLException {
		if (getId(word, conn) != -1) {
			return true;
		}
		return false;
	}

	@Override
	public int deleteWord(String word, IConn conn) throws SQLException {
		throw new UnsupportedOperationException("Lookup only");
	}

	@Override
	public int getId(String word, IConn conn) throws SQLException {
		// A cache hit returns the stored id without touching conn.
		if(wordLookupCache.containsKey(word)) {
			return wordLookupCache.get(word);
		}
		UniDict uniDict = new UniDict();
		// The first exact match whose sub-dictionary passes the filter wins and is cached. Misses
		// are not cached, so an unknown word is queried again on every call.
		for (int did : uniDict.exactMatchesByPlainText(word, conn)) {
			if (correctSubdict(did, conn)) {
				wordLookupCache.put(word, did);
				return did;
			}
		}
		return -1;
	}

	private boolean correctSubdict(int did, IConn conn) {
		// "*" accepts any id without reading its sub-dictionary.
		if (filter.contains("*")) {
			return true;
		}
		SubDict subDict = new SubDict();
		// Only the first sub-dictionary id returned for did is checked.
		int subId = UniDict.getSubID(did, conn)[0];
		SubDictInfo info = subDict.getSubDictById(subId);
		if (filter.contains(info.getAlias())) {
			return true;
		}

		return false;
	}

	private SubDictInfo getCorrectSubdict(int did, IConn conn) {
		SubDict subDict = new SubDict();
		int subId = UniDict.getSubID(did, conn)[0];
		SubDictInfo info = subDict.getSubDictById(subId);
		// Unlike correctSubdict, the alias lookup runs even with "*", because the info itself is
		// returned.
		if (filter.contains(info.getAlias()) || filter.contains("*")) {
			return info;
		} else {
			return null;
		}

	}

	@Override
	public DictEntry<String> getEntry(String word, IConn conn) throws SQLException {
		// Same as getEntry(String), but both steps reuse the caller's connection and SQLException
		// propagates.
		int id = getId(word, conn);
		if (id != -1) {
			SubDictInfo correctSub = getCorrectSubdict(id, conn);
			if (correctSub != null) {
				return new DictEntry<>(word, id, correctSub);
			}
		}

		return null;
	}

}
