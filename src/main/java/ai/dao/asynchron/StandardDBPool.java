/*
 * Database-backed pool, whose data carries an Integer state and which fills its cache under a
 * state transition. The pool itself supplies a default baseline for plain puts and a
 * transactional, retried cache load. Subclasses supply the state-changing query, its undo and the
 * state of each item.
 */
package ai.dao.asynchron;

import ai.dao.Conn;
import ai.dao.IConn;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public abstract class StandardDBPool<T> extends DBPool<T, Integer> {
	/**
	 * Baseline used by put(data, conn) when the caller gives none.
	 */
	private int defaultBaseline;
	private PoolStateTransitionManager transitionMger;
	
	public StandardDBPool(int cacheSize, int defaultBaseLine, PoolStateTransitionManager transitions) {
		super(cacheSize);
		this.defaultBaseline = defaultBaseLine;
		this.transitionMger = transitions;
	}

	@Override
	protected void put(T data, IConn conn) throws SQLException {
		put(data, defaultBaseline, conn);
	}

	@Override
	protected synchronized void putIfAbsent(T data, IConn conn) throws SQLException {
		if (!contains(data)) {
			put(data, conn);
		}
	}

	@Override
	protected Collection<T> loadCache(int cacheSize) {
		Collection<T> result = new ArrayList<T>();
		// Each attempt opens a fresh connection and runs the load in one transaction; retryPool
		// decides whether to try again, and if it refuses, the stack trace is printed and an empty
		// list is returned.
		for (int i = 0; ; i++) {
			Conn conn = new Conn(dbPool);
			try {
				conn.setAutoCommit(false);
				result = loadCacheAndLock(cacheSize, transitionMger, conn);
				conn.commit();
				break;
			} catch (SQLException e) {
				if (!retryPool(i, e.getMessage(), conn)) {
					e.printStackTrace();
					break;
				}
			} finally {
				// Closes the connection after every attempt, whether it succeeded or failed.
				conn.close();
			}
		}
		return result;
	}

	protected abstract Collection<T> loadCacheAndLock(int amount, PoolStateTransitionManager transitionMger, IConn conn) throws SQLException;

	@Override
	protected void undoTransition(Collection<T> data, IConn conn) throws SQLException {
		undoTransition(data, transitionMger, conn);
	}

	protected abstract void undoTransition(Collection<T> data, PoolStateTransitionManager transitionMger, IConn conn) throws SQLException;

	protected abstract int asState(T data);
}
