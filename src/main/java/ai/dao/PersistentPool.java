/*
 * A closable Pool with a flush method that may throw IOException.
 */
package ai.dao;

import java.io.IOException;

public interface PersistentPool<T> extends Pool<T>, AutoCloseable {

	void flush() throws IOException;

}
