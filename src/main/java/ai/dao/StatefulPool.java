/*
 * Pool whose items are paired with states of type S. It declares membership checks filtered by
 * states and transitions given as from/to pairs or maps, for all items or chosen ones. It also
 * declares takes by state with a num argument and puts with a state, including batches of Pair
 * values.
 */
package ai.dao;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public interface StatefulPool<T,S> extends Pool<T> {

	boolean contains(T item, Collection<? extends S> states);

	void transition(S from, S to);

	void transition(Map<? extends S, ? extends S> transitions);

	void transition(T item, S from, S to);

	void transition(Collection<? extends T> items, S from, S to);

	void transition(Collection<? extends T> items, Map<? extends S, ? extends S> transitions);

	Collection<T> take(Collection<? extends S> states, Map<S, S> transitions, int num);

	Collection<T> take(S from, S to, int num);

	Collection<T> take(S state, int num);

	T put(T item, S state);

	Collection<T> putWithState(Collection<? extends Pair<? extends T, ? extends S>> items);

}
