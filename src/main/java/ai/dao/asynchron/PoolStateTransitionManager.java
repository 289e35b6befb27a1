package ai.dao.asynchron;

import java.util.Collection;
import java.util.Map;

/**
 * <h1>PoolStateTransitionManager</h1><br>
 */
public interface PoolStateTransitionManager {
	
	/**
	 * Transition.
	 *
	 * @param state the state
	 * @return the int
	 */
	int transition(int state);
	
	/**
	 * Reverse transition.
	 *
	 * @param state the state
	 * @return the int
	 */
	int reverseTransition(int state);
	
	/**
	 * Generate forward table.
	 *
	 * @return the map
	 */
	Map<Integer,Integer> generateForwardTable();
	
	/**
	 * Generate reverse table.
	 *
	 * @return the map
	 */
	Map<Integer,Integer> generateReverseTable();
	
	/**
	 * Gets the domain.
	 *
	 * @return the domain
	 */
	Collection<Integer> getDomain();
	
	/**
	 * Gets the range.
	 *
	 * @return the range
	 */
	Collection<Integer> getRange();
}
