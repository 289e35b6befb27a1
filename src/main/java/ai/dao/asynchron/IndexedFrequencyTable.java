package ai.dao.asynchron;

import ai.dao.IConn;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

/**
 * <h1>IndexedFrequencyTable</h1><br>
 */
public interface IndexedFrequencyTable<T extends Number> extends FrequencyTable<T> {
	
	/**
	 * Use key to look up specific word into result.
	 *
	 * @param key
	 * @return <object, frequency>
	 */
	abstract Map<String, T> lookUp(String key);
	
	/**
	 * Check the object in the index table, if not in, insert them. 
	 * Count the object in the terms one by one, if not inside the table, prepare to
	 * insert them into the table.
	 *
	 * @param terms
	 *            <object, num of occurrence> the objects number of the list.
	 * @return return all the information at once called the frequency table<object,
	 *         occurrence index, total occurrence >
	 */
	abstract Map<String, Long> incrementTableWithIdx(Map<String, T> terms);
	
	/**
	 * Key: The object that we need to check if it is in the index table. Use this
	 * method when you have a connection.
	 *
	 * @param terms the terms
	 * @param conn the conn
	 * @return the Map<object, occurrence index>
	 * @throws SQLException the SQL exception
	 */
	abstract Map<String, Long> incrementTableWithIdx(Map<String, T> terms, IConn conn) throws SQLException;
	
	/**
	 * Check the object in the index table, if not in, insert them. 
	 * Count the object in the terms one by one, if not inside the table, prepare to
	 * insert them into the table.
	 *
	 * @param strs
	 *            <object, num of occurrence> the objects number of the list.
	 * @param conn the conn
	 * @return return all the information at once called the frequency table<object,
	 *         occurrence index
	 * @throws SQLException
	 *             the SQL exception
	 */
	abstract Map<String, Long> getKid(Collection<String> strs, IConn conn) throws SQLException;
	
	/**
	 * Get from index id to specified object which is distributed.
	 *
	 * @param idxs
	 *            the idx of the object.
	 * @return the result of map<idx, object>
	 */
	abstract Map<Long, String> getByIdx(Collection<Long> idxs);
	
	/**
	 * Gets the frequency.
	 *
	 * @param id the id
	 * @return the frequency
	 */
	T getFrequency(Long id);
}
