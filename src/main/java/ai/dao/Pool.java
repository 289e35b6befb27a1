/*
 * Generic contract for taking, putting, returning, checking and deleting items, singly or by
 * collection. delete returns an int.
 */
package ai.dao;

import java.util.Collection;

public interface Pool<T> {

	T take();

	T put(T item);

	void returnItem(T item);

	Collection<T> put(Collection<? extends T> items);

	void returnItem(Collection<? extends T> items);

	Collection<T> putIfAbsent(Collection<? extends T> items);

	boolean contains(T item);

	int delete(Collection<? extends T> items);

}
