package ai.index;

import ai.dao.IConn;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

/**
 * Data structure representing the dictionary of a text index
 * Views each string as a word and finds a id for each word
 */
public interface AiTextDictionary {
	/**
	 * Returns the id of the sub dictionary.
	 * 
	 * @return sub dictionary id
	 */
	public int getSubID();
	
	/**
     * Returns the group of the sub dictionary.
     *
     * @return the dictionary group
     */
    public int getSubGroup();

	/**
	 * Reverse lookup with random access from category id to word.
	 * 
	 * @param id
	 * @return word or null
	 */
	public String getWord(int id);

	/**
	 * Returns the index of a given category string
	 * 
	 * @param word
	 * @return id of the word, or -1 if it does not exist
	 */
	public int getId(String word);

	/**
	 * Returns the word and the structure of the sub dict the id belongs to,
	 * or null if the word does not exist.
	 * 
	 * @param word
	 * @return entry
	 * 
	 * @category api
	 */
	public DictEntry<String> getEntry(String word);

	/**
	 * Returns the word structure for a given ID, i.e. the word and the sub dict
	 * structre ID belongs to.
	 * 
	 * 
	 * @param id
	 * @return entry or null
	 * 
	 * @category api
	 */
	public DictEntry<String> getEntry(int id);

	/**
	 * 添加词条
	 */
	public int putWord(String word);

	/**
	 * Same as putWord(String), but on the caller's connection. The caller owns commit, rollback
	 * and closing, and SQLException reaches the caller.
	 */
	public int putWord(String word, IConn conn) throws SQLException;

	/**
	 * Both maps are whole-dictionary snapshots built by reading every row of the table.
	 */
	public Map<Integer, String> asIdWordMap();

	public Map<String, Integer> asWordIdMap();

	/**
	 * Resolves many words in one call instead of one query per word.
	 */
	public Map<String, Integer> batchDictIDLookup(Collection<String> input);
	
	/**
	 * These connection-taking variants leave the transaction and the connection to the caller.
	 */
	public boolean wordExists(String word, IConn conn) throws SQLException;

	public int deleteWord(String word, IConn conn) throws SQLException;
	
    public int getId(String word, IConn conn) throws SQLException;
	
	public DictEntry<String> getEntry(String word, IConn conn) throws SQLException;
}
