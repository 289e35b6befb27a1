/*
 * Abstract database-backed pool of items of type T, each carrying a state of type S. Subclasses
 * implement the SQL primitives (put, putIfAbsent, transition, takeByState, undoTransition, delete,
 * loadCache), each working on a connection that is passed in. The public methods wrap those
 * primitives: each attempt opens a fresh Conn on dbPool, usually turns auto-commit off, runs the
 * primitive, and commits, while retryPool decides whether to retry. take() serves single items
 * from an in-memory queue that loadCache refills. flush() and close() hand items still in the
 * queue back through returnItem.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalCore;
import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.PersistentPool;
import ai.dao.StatefulPool;
import ai.utils.FileUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;

public abstract class DBPool<T, S> implements PersistentPool<T>, StatefulPool<T, S> {

	/**
	 * The levels are cumulative: a _DEBUG_LEVEL of 3 sets flags 1 to 3, and flags 4 and 5 stay
	 * false.
	 */
	private static boolean _DEBUG_1 = false, _DEBUG_2 = false, _DEBUG_3 = false, _DEBUG_4 = false, _DEBUG_5 = false;

	static {
		if (AiGlobalCore._DEBUG_LEVEL >= 5) {
			_DEBUG_5 = true;
		}
		if (AiGlobalCore._DEBUG_LEVEL >= 4) {
			_DEBUG_4 = true;
		}
		if (AiGlobalCore._DEBUG_LEVEL >= 3) {
			_DEBUG_3 = true;
		}
		if (AiGlobalCore._DEBUG_LEVEL >= 2) {
			_DEBUG_2 = true;
		}
		if (AiGlobalCore._DEBUG_LEVEL >= 1) {
			_DEBUG_1 = true;
		}
	}

	/**
	 * Pool name that every attempt passes to a new Conn.
	 */
	protected String dbPool = AiGlobalDB.poolDB;
	/**
	 * Prefetched items from loadCache, polled by take() and drained by flush(); the queue lets the
	 * loader thread add items while callers poll.
	 */
	private BlockingQueue<T> cache = new LinkedBlockingQueue<>();
	/**
	 * Number of items asked for on each refill, and the base of the refill threshold in take().
	 */
	private int cacheSize;
	/**
	 * True while a cache load runs; the compareAndSet calls keep it to one load at a time.
	 */
	private AtomicBoolean asyncLoadStarted;

	public DBPool(int cacheSize) {
		this.cacheSize = cacheSize;
		asyncLoadStarted = new AtomicBoolean();
	}

	@Override
	public void transition(T data, S src, S target) {
		// Each pass opens a new connection, runs the transition and commits; if that throws
		// SQLException, retryPool either waits so the loop can try again on a fresh connection or
		// gives up after printing the trace. The connection is closed after every pass, and the
		// other wrappers follow the same shape.
		int retry = 0;
		while (true) {
			Conn conn = new Conn(dbPool);
			try {
				conn.setAutoCommit(false);
				transition(data, src, target, conn);
				conn.commit();
				break;
			} catch (SQLException e) {
				// retry++ passes the count before incrementing, so if POOL_RETRY_TIME were 3,
				// failures 1 to 3 pass 0 to 2 and retry, and the fourth failure passes 3 and gives
				// up.
				if (!retryPool(retry++, e.getMessage(), conn)) {
					e.printStackTrace();
					break;
				}
			} finally {
				conn.close();
			}
		}
	}

	@Override
	public void transition(Collection<? extends T> data, S src, S target) {
		int retry = 0;
		while (true) {
			Conn conn = new Conn(dbPool);
			try {
				conn.setAutoCommit(false);
				// All items share one transaction, so a failing item skips the commit and the
				// whole collection is tried again from its first item.
				for (T p : data) {
					transition(p, src, target, conn);
				}
				conn.commit();
				break;
			} catch (SQLException e) {
				if (!retryPool(retry++, e.getMessage(), conn)) {
					e.printStackTrace();
					break;
				}
			} finally {
				conn.close();
			}
		}
	}

	@Override
	public void transition(Collection<? extends T> data, Map<? extends S, ? extends S> targetMap) {
		int retry = 0;
		while (true) {
			Conn conn = new Conn(dbPool);
			try {
				conn.setAutoCommit(false);
				// Every item gets every pair of the map, so 3 items and 2 pairs make 6 calls; the
				// map's own iteration order decides their sequence.
				for (T p : data) {
					for (Map.Entry<? extends S, ? extends S> e : targetMap.entrySet()) {
						transition(p, e.getKey(), e.getValue(), conn);
					}
				}
				conn.commit();
				break;
			} catch (SQLException e) {
				if (!retryPool(retry++, e.getMessage(), conn)) {
					e.printStackTrace();
					break;
				}
			} finally {
				conn.close();
			}
		}
	}

	@Override
	public T take() {
		// Integer division sets the threshold: with cacheSize 10, a refill starts once 3 or fewer
		// items remain.
		if (cache.size() <= cacheSize / 3) {
			refillCache(getCacheSize());
		}
		// poll: another thread may have taken the last item
		return cache.poll();
	}

	@Override
	public Collection<T> take(Collection<? extends S> states, Map<S, S> targetMap, int maxAmount) {
		// This empty set is returned only if every attempt fails before takeByState succeeds;
		// otherwise it is replaced by the subclass result.
		Collection<T> result = new HashSet<>();
		int retry = 0;
		while (true) {
			Conn conn = new Conn(dbPool);
			try {
				conn.setAutoCommit(false);
				result = takeByState(states, targetMap, maxAmount, conn);
				conn.commit();
				break;
			} catch (SQLException e) {
				// Commit can fail after takeByState has returned, so the result is cleared to keep
				// rows from an uncommitted attempt out of the answer.
				result.clear();
				if (!retryPool(retry++, e.getMessage(), conn)) {
					e.printStackTrace();
					break;
				}
			} finally {
				conn.close();
			}
		}
		return result;
	}

	@Override
	public Collection<T> take(S state, S target, int maxAmount) {
		// Builds a one-pair map so the single-state call can use the mapped takeByState overload.
		Map<S, S> stateMap = new HashMap<>();
		stateMap.put(state, target);
		Collection<T> result = new ArrayList<>();
		int retry = 0;
		while (true) {
			Conn conn = new Conn(dbPool);
			try {
				conn.setAutoCommit(false);
				result = takeByState(Arrays.asList(state), stateMap, maxAmount, conn);
				conn.commit();
				break;
			} catch (SQLException e) {
				result.clear();
				if (!retryPool(retry++, e.getMessage(), conn)) {
					e.printStackTrace();
					break;
				}
			} finally {
				conn.close();
			}
		}
		return result;
	}

	@Override
	public Collection<T> take(S state, int maxAmount) {
		Collection<T> result = new ArrayList<>();
		int retry = 0;
		while (true) {
			Conn conn = new Conn(dbPool);
			try {
				conn.setAutoCommit(false);
				// Uses the takeByState overload that has no target map.
				result = takeByState(Arrays.asList(state), maxAmount, conn);
				conn.commit();
				break;
			} catch (SQLException e) {
				result.clear();
				if (!retryPool(retry++, e.getMessage(), conn)) {
					e.printStackTrace();
					break;
				}
			} finally {
				conn.close();
			}
		}
		return result;
	}

	@Override
	public Collection<T> putIfAbsent(Collection<? extends T> data) {
		List<T> result = new ArrayList<>();
		int retry = 0;
		while (true) {
			Conn conn = new Conn(dbPool);
			try {
				conn.setAutoCommit(false);
				for (T s : data) {
					putIfAbsent(s, conn);
					// Items are added in input order; clearing the list on failure lets a retry
					// rebuild it, and a final failure returns an empty list.
					result.add(s);
				}
				conn.commit();
				break;
			} catch (SQLException e) {
				result.clear();
				if (!retryPool(retry++, e.getMessage(), conn)) {
					e.printStackTrace();
					break;
				}
			} finally {
				conn.close();
			}
		}
		return result;
	}

	@Override
	public Collection<T> put(Collection<? extends T> data) {
		List<T> result = new ArrayList<>();
		int retry = 0;
		while (true) {
			Conn conn = new Conn(dbPool);
			try {
				conn.setAutoCommit(false);
				for (T s : data) {
					put(s, conn);
					result.add(s);
				}
				conn.commit();
				break;
			} catch (SQLException e) {
				result.clear();
				if (!retryPool(retry++, e.getMessage(), conn)) {
					e.printStackTrace();
					break;
				}
			} finally {
				conn.close();
			}
		}
		return result;
	}

	@Override
	public void returnItem(Collection<? extends T> data) {
		// Copies the items into a list so that subList can cut batches from any collection.
		List<T> batchBreaker = new ArrayList<>(data);
		int end;
		int current = 0;
		// Break pool operation into smaller chunks
		while (current != batchBreaker.size()) {
			// With 250 items and a batch size of 100, the batches are [0,100), [100,200) and
			// [200,250), each with its own transaction and retries.
			end = Math.min(current + AiGlobalDB.POOL_RETURN_BATCH_SIZE, batchBreaker.size());
			List<T> toReturn = batchBreaker.subList(current, end);
			int retry = 0;
			while (true) {
				Conn conn = new Conn(dbPool);
				try {
					conn.setAutoCommit(false);
					undoTransition(toReturn, conn);
					conn.commit();
					break;
				} catch (SQLException e) {
					if (!retryPool(retry++, e.getMessage(), conn)) {
						// Last resort: dump the items to the legacy pool file
						e.printStackTrace();
						// Appends each item's toString, one per line; the loop then goes on to the
						// next batch.
						String content = "";
						for (T s : toReturn) {
							content += s;
							content += "\n";
						}
						FileUtils.writeToFile(AiGlobalCore.MAP_FILE_POOL_LEGACY, content, true);
						break;
					}
				} finally {
					conn.close();
				}
			}
			current = end;
		}
	}

	@Override
	public T put(T data) {
		int retry = 0;
		while (true) {
			Conn conn = new Conn(dbPool);
			try {
				// Unlike the batch wrappers, this neither turns off auto-commit nor commits, and
				// it returns the input whether or not the write succeeded.
				put(data, conn);
				return data;
			} catch (SQLException e) {
				if (!retryPool(retry++, e.getMessage(), conn)) {
					e.printStackTrace();
					return data;
				}
			} finally {
				conn.close();
			}
		}
	}

	@Override
	public int delete(Collection<? extends T> items) {
		// Returns -1 if retrying gives up and 1 once the commit succeeds.
		int result = -1;
		int retry = 0;
		while (true) {
			Conn conn = new Conn(dbPool);
			try {
				conn.setAutoCommit(false);
				for (T s : items) {
					delete(s, conn);
				}
				conn.commit();
				result = 1;
				break;
			} catch (SQLException e) {
				if (!retryPool(retry++, e.getMessage(), conn)) {
					e.printStackTrace();
					break;
				}
			} finally {
				conn.close();
			}
		}
		return result;
	}

	@Override
	public T put(T data, S state) {
		int retry = 0;
		while (true) {
			Conn conn = new Conn(dbPool);
			try {
				// Same handling as put(T): no explicit transaction, and the input is returned even
				// when the write fails.
				put(data, state, conn);
				return data;
			} catch (SQLException e) {
				if (!retryPool(retry++, e.getMessage(), conn)) {
					e.printStackTrace();
					return data;
				}
			} finally {
				conn.close();
			}
		}
	}

	@Override
	public Collection<T> putWithState(Collection<? extends Pair<? extends T, ? extends S>> data) {
		List<T> result = new ArrayList<>();
		int retry = 0;
		while (true) {
			Conn conn = new Conn(dbPool);
			try {
				conn.setAutoCommit(false);
				for (Pair<? extends T, ? extends S> s : data) {
					// Left is the item and right is the state it is stored with; result keeps only
					// the items.
					put(s.getLeft(), s.getRight(), conn);
					result.add(s.getLeft());
				}
				conn.commit();
				break;
			} catch (SQLException e) {
				result.clear();
				if (!retryPool(retry++, e.getMessage(), conn)) {
					e.printStackTrace();
					break;
				}
			} finally {
				conn.close();
			}
		}
		return result;
	}

	@Override
	public void returnItem(T data) {
		// A single item goes through the batched path as a one-element batch.
		returnItem(Arrays.asList(data));
	}

	@Override
	public void transition(S src, S target) {
		int retry = 0;
		while (true) {
			Conn conn = new Conn(dbPool);
			try {
				conn.setAutoCommit(false);
				transition(src, target, conn);
				conn.commit();
				break;
			} catch (SQLException e) {
				if (!retryPool(retry++, e.getMessage(), conn)) {
					e.printStackTrace();
					break;
				}
			} finally {
				conn.close();
			}
		}
	}

	@Override
	public void transition(Map<? extends S, ? extends S> targetMap) {
		int retry = 0;
		while (true) {
			Conn conn = new Conn(dbPool);
			try {
				conn.setAutoCommit(false);
				for (Map.Entry<? extends S, ? extends S> e : targetMap.entrySet()) {
					transition(e.getKey(), e.getValue(), conn);
				}
				conn.commit();
				break;
			} catch (SQLException e) {
				if (!retryPool(retry++, e.getMessage(), conn)) {
					e.printStackTrace();
					break;
				}
			} finally {
				conn.close();
			}
		}
	}

	@Override
	public void close() throws Exception {
		// Closing only flushes the cache; no connection is held between calls.
		flush();
	}

	@Override
	public void flush() throws IOException {
		List<T> toReturn = new ArrayList<>();
		// drainTo removes the items queued at this moment; a background load that finishes later
		// can still add more.
		cache.drainTo(toReturn);
		returnItem(toReturn);
	}

	/**
	 * Below POOL_RETRY_TIME it prints the error, sleeps POOL_RETRY_INTERVAL seconds and returns
	 * true; at the limit it resets the connection and returns false.
	 */
	protected boolean retryPool(int retry, String error, IConn conn) {
		boolean result = true;
		if (retry >= AiGlobalDB.POOL_RETRY_TIME) {
			System.out.println(String.format("SQL Failure: %s, Resetting connection", error));
			conn.reset();
			result = false;
		} else {
			try {
				System.out.println(String.format("SQL Failure: %s, retrying in %d seconds", error, AiGlobalDB.POOL_RETRY_INTERVAL));
				TimeUnit.SECONDS.sleep(AiGlobalDB.POOL_RETRY_INTERVAL);
			} catch (InterruptedException ee) {
				// An interrupt during the wait ends retrying at once.
				result = false;
			}
		}
		return result;
	}

	// Required methods for subclasses
	public abstract T getItem(int index);

	public int getCacheSize() {
		return cacheSize;
	}

	protected abstract void put(T data, IConn conn) throws SQLException;

	protected abstract void put(T data, S st, IConn conn) throws SQLException;

	protected abstract void putIfAbsent(T data, IConn conn) throws SQLException;

	protected abstract void undoTransition(Collection<T> data, IConn conn) throws SQLException;

	protected abstract Collection<T> loadCache(int seedSize);

	protected abstract void transition(S state, S target, IConn conn) throws SQLException;

	protected abstract void transition(T data, S state, S target, IConn conn) throws SQLException;

	protected abstract Collection<T> takeByState(Collection<? extends S> prevState, Map<? extends S, ? extends S> targetStateMap, int maxAmount, IConn conn)
			throws SQLException;

	protected abstract Collection<T> takeByState(Collection<? extends S> prevState, int maxAmount, IConn conn) throws SQLException;

	protected abstract void delete(T data, IConn conn) throws SQLException;

	/**
	 * Background loader started by refillCache when the queue still holds items.
	 */
	private class AsyncLoadRunnable implements Runnable {
		private int amount;

		public AsyncLoadRunnable(int amount) {
			this.amount = amount;
		}

		@Override
		public void run() {
			cache.addAll(loadCache(amount));
			// Clears the flag after the load so that a later take() can start another one.
			asyncLoadStarted.compareAndSet(true, false);
		}
	}

	private void refillCache(int amount) {
		if (asyncLoadStarted.compareAndSet(false, true)) {
			// If items remain, callers keep polling them while a thread loads more; if the queue
			// is empty, the load runs on the caller's thread so that its poll has something to
			// return.
			if (!cache.isEmpty()) {
				// Start asyncLoading
				new Thread(new AsyncLoadRunnable(amount)).start();
			} else {
				// Sync Load
				cache.addAll(loadCache(amount));
				asyncLoadStarted.compareAndSet(true, false);
			}
		}
	}
}
