package ai.dao.asynchron;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultStateTransitionManager implements PoolStateTransitionManager {

	protected Map<Integer, Integer> TRANS_TABLE = new ConcurrentHashMap<>();
	protected Map<Integer, Integer> REVERSE_TABLE = new ConcurrentHashMap<>();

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
