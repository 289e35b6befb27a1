/*
 * Maps pool states to the state reached by setting one flag bit (forward table) and back again
 * (reverse table). transition and reverseTransition look a state up and throw
 * IllegalArgumentException for any state missing from the table. The tables start empty and are
 * filled only through fillTables, which this class never calls itself. The generate, domain and
 * range methods return copies of the tables or key sets.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalCore;
import ai.utils.core.BitSetUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultStateTransitionManager implements PoolStateTransitionManager {

	// 所有池标志的并集：池表的状态都在 0..POOL_STATE_MAX 之间
	protected static final int POOL_STATE_MAX = AiGlobalCore.POOL_PROCESSED_FIRST | AiGlobalCore.POOL_PROCESSED_SEC
			| AiGlobalCore.POOL_SELECTED_FIRST | AiGlobalCore.POOL_SELECTED_SEC | AiGlobalCore.POOL_PROCESSED_THIRD;

	protected Map<Integer, Integer> TRANS_TABLE = new ConcurrentHashMap<>();
	protected Map<Integer, Integer> REVERSE_TABLE = new ConcurrentHashMap<>();

	/**
	 * 没有 flag 的状态（0..maxState）迁移到 state | flag，反向表为其逆
	 */
	protected void fillTables(int flag, int maxState) {
		// For example, with flag 2, a state 1 yielded here maps forward 1→3 and back 3→1.
		for (Integer state : BitSetUtil.complement(Collections.singleton(flag), maxState)) {
			TRANS_TABLE.put(state, state | flag);
			REVERSE_TABLE.put(state | flag, state);
		}
	}

	@Override
	public int transition(int previousState) {
		if (TRANS_TABLE.containsKey(previousState)) {
			return TRANS_TABLE.get(previousState);
		}
		throw new IllegalArgumentException("Illegal State:" + previousState);
	}

	@Override
	public int reverseTransition(int currentState) {
		if (REVERSE_TABLE.containsKey(currentState)) {
			return REVERSE_TABLE.get(currentState);
		}
		throw new IllegalArgumentException("Illegal State:" + currentState);
	}

	@Override
	public Map<Integer, Integer> generateForwardTable() {
		// Returns a copy, so changes by the caller do not reach the live table.
		return new HashMap<>(TRANS_TABLE);
	}

	@Override
	public Map<Integer, Integer> generateReverseTable() {
		return new HashMap<>(REVERSE_TABLE);
	}

	@Override
	public Collection<Integer> getDomain() {
		return new HashSet<>(TRANS_TABLE.keySet());
	}

	@Override
	public Collection<Integer> getRange() {
		return new HashSet<>(REVERSE_TABLE.keySet());
	}

}
