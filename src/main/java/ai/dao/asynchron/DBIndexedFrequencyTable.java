/*
 * Keeps numeric frequencies of string keys in a database. Each key is first mapped to a kid
 * through one of two index tables, chosen by key length, and the frequency itself is read and
 * written by kid through the abstract methods a subclass supplies. Key lookups through
 * getFrequency go through the cache map and through the blanks set of keys known to have no kid,
 * and the write paths drop their key from cache so the next read reloads it. When a write finds no
 * kid, the first insert of that key is serialized through a per-key counter in lockTracker, and a
 * contended amount is deferred into waitTracker until synchronizeTable() flushes it. Batch writes
 * run in one transaction, with retry loops that react to lost connections and to selected error
 * messages.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalCore;
import ai.core.AiGlobalDB;
import ai.core.hook.Hookable;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.utils.StrUtil;
import ai.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public abstract class DBIndexedFrequencyTable<T extends Number>
extends Hookable
implements IndexedFrequencyTable<T>{
	
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	
	static {
		// The levels are cumulative: a _DEBUG_LEVEL of 3 turns on _DEBUG_3, _DEBUG_2 and _DEBUG_1
		// and leaves _DEBUG_4 and _DEBUG_5 off.
		if (AiGlobalCore._DEBUG_LEVEL >= 5)
			_DEBUG_5 = true;
		if (AiGlobalCore._DEBUG_LEVEL >= 4)
			_DEBUG_4 = true;
		if (AiGlobalCore._DEBUG_LEVEL >= 3)
			_DEBUG_3 = true;
		if (AiGlobalCore._DEBUG_LEVEL >= 2)
			_DEBUG_2 = true;
		if (AiGlobalCore._DEBUG_LEVEL >= 1)
			_DEBUG_1 = true;
	}

	/**
	 * The database name handed to every Conn opened in this class; a subclass may point it
	 * elsewhere.
	 */
	protected String dbFreq = AiGlobalDB.temporaryDB;
	/**
	 * Fixed at class load, so lookUp keeps one search strategy for the life of the process.
	 */
	private static final int _APPROACH_FTS = AiGlobalCore.DB_FTS_DEFAULT;
	/**
	 * A key longer than this uses longIndexTable, and any other key uses shortIndexTable. At -1
	 * every key length is greater, so all keys go to the long table until a subclass sets a value.
	 */
	protected int SHORT_INDEX_LENGTH = -1;

	/**
	 * This class never assigns cache, so a subclass must create it before the first read or write.
	 * cacheSwap is called once its size passes cacheSize.
	 */
	protected Map<String, T> cache;
	protected T[] cacheSum;
	
	/**
	 * Only checked after a load has already added entries, so cache can briefly hold more than
	 * this many keys before cacheSwap runs.
	 */
	private int cacheSize;
	
	/**
	 * Both index tables hold shingle and kid columns, and each lookup below picks one of them by
	 * key length against SHORT_INDEX_LENGTH.
	 */
	private String shortIndexTable;
	private String longIndexTable;
	
	/*
	 * Concurrency buffers
	 */
	private ConcurrentMap<String, AtomicInteger> lockTracker;
	/**
	 * Holds amounts for keys whose first insert was deferred because another registration held
	 * that key's counter; saveWaited adds to it and synchronizeTable() drains it. lockTracker,
	 * just above, maps a key to the AtomicInteger whose monitor serializes the first insert of
	 * that key.
	 */
	private ConcurrentMap<String, T> waitTracker;
	
	/**
	 * Keys known to have no kid, so batch loads skip querying them again. Its keys are held
	 * weakly, so an entry may disappear once the key string is no longer referenced elsewhere.
	 * updateIndex removes a key from it as soon as that key is indexed.
	 */
	private final Set<String> blanks = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<String, Boolean>()));
	
	/**
	 * Leaves cache null; see the field rule above.
	 */
	public DBIndexedFrequencyTable(int cacheSize, String shortIndexTable, String longIndexTable){
		this.cacheSize = cacheSize;
		
		this.shortIndexTable = shortIndexTable;
		this.longIndexTable = longIndexTable;
	
		this.lockTracker = new ConcurrentHashMap<String, AtomicInteger>();
		this.waitTracker = new ConcurrentHashMap<String, T>();
	}
	
	@Override
	public T getFrequency(String key) {
		// On a miss, load(key) returns defaultFrequency() for a key with no kid, or null when its
		// own query fails, and that value is cached. It is served again without a query until a
		// write on that key removes it or cacheSwap evicts it.
		T freq = cache.get(key);
		if(freq == null){		
			try {
				freq = load(key);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			cache.put(key, freq);
			if(cache.size() > cacheSize)
				cacheSwap();
		}
		return freq;
	}

	@Override
	public Map<String, T> getFrequency(Collection<String> keys) {
		// Cached keys are answered from memory and the misses are loaded in one batch. A key with
		// no kid is left out of the result rather than given defaultFrequency(). For example, keys
		// a, b and c with a cached, b indexed and c not indexed give a result holding a and b, and
		// c is added to blanks.
		Map<String, T> result = new HashMap<String, T>();
		List<String> adds = new ArrayList<String>();
		for(String key : keys){
			if(cache.containsKey(key))
				result.put(key, cache.get(key));
			else
				adds.add(key);
		}
		// load strips blanks from adds, so a key recorded as missing is neither queried again nor
		// put into the result.
		Map<String, T> addsMap = load(adds);
		result.putAll(addsMap);
		cache.putAll(addsMap);
		if(cache.size() > cacheSize)
			cacheSwap();
		return result;
	}
	
	@Override
	public void saveFrequency(String key, T frequency) {
		// Sets the stored value rather than adding to it, on a connection opened for this single
		// call.
		try(IConn conn = new Conn(dbFreq)){
			saveFrequency(key, frequency, conn);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void updateWord(String old, String newWord) {
		try(IConn conn = new Conn(dbFreq)){
			updateIndexWord(old, newWord, conn);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// 改名后的文本不再是缓存中的样子
		cache.clear();
		// blanks is cleared as well, because a renamed shingle may now equal a key that was
		// recorded as having no kid.
		blanks.clear();
	}
	
	@Override
	public void synchronizeTable(Map<String, T> frequencyTable) {
		try(IConn conn = new Conn(dbFreq)){
			// Every save runs in one transaction. An SQLException thrown by any save skips the
			// commit.
			conn.setAutoCommit(false);
			for(Map.Entry<String, T> e: frequencyTable.entrySet()){
				saveFrequency(e.getKey(), e.getValue(), conn);
			}
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void incrementFrequency(String key, T amount) {
		// Each attempt opens a fresh Conn, and retryPool sleeps between attempts. With
		// POOL_RETRY_TIME 3, the failures passing retry 0, 1 and 2 each sleep and loop, and the
		// failure passing 3 resets the connection and defers the amount into waitTracker, so there
		// are four attempts in all.
		int retry = 0;
		// Retry SQL access
		do{
			// Beware the connection mechanism here!
			Conn conn = new Conn(dbFreq);
			try {
				incrementFrequency(key, amount, conn);
				break;
			} catch (SQLException e) {
				if(!retryPool(retry ++, e.getMessage(), conn)){
					e.printStackTrace();
					saveWaited(key, amount);
					return;
				}
			} finally {
				// Runs on every attempt, including before the loop repeats, so no attempt's
				// connection stays open.
				conn.close();
			}
		} while (true);
	}
	
	@Override
	public void incrementTable(Map<String, T> frequencyTable) {
		// The kids returned by the batch are dropped here.
		incrementTableWithIdx(frequencyTable);
	}
	
	@Override
	public Map<Long, String> getByIdx(Collection<Long> idx) {
		// Copies into a set so that removeAll never alters the caller's collection and duplicate
		// kids collapse. The short table is asked first and only the kids it did not find go to
		// the long table; for example, kids 1, 2 and 3 with only 2 in the short table send 1 and 3
		// on.
		idx = new HashSet<Long>(idx);
		Map<Long, String> result = getEntryByIdx(idx, this.shortIndexTable);
		idx.removeAll(result.keySet());
		if(idx.isEmpty())
			return result;
		result.putAll(getEntryByIdx(idx, this.longIndexTable));
		return result;
	}
	
	@Override
	public T getFrequency(Long idx) {
		// Reads by kid directly, bypassing cache, and gives null instead of a value when the query
		// fails.
		try(IConn conn = new Conn(dbFreq)){
			return loadEntry(idx, conn);
		} catch (SQLException e) {
			return null;
		}
	}
	
	@Override
	public Map<String, Long> incrementTableWithIdx(Map<String, T> frequencyTable) {
		if(_DEBUG_5)
			System.out.println(new StringBuilder("[DEBUG-5] Coming into incrementTable() with Map size : ")
					.append(frequencyTable.size()).toString());
		Map<String, Long> result = new HashMap<String, Long>();
		// Concurrency initialization
		IConn conn = new Conn(dbFreq); // Connection mechanism
		try {
			
			// Synchronize thread-local access to lock trackers
			synchronized (this) {
				// Registers every key before any insert. A key seen for the first time gets a
				// counter of 0, while an already present counter is raised. For example, a counter
				// another batch left at 0 becomes 1 here, so incrementFrequency raises it to 2 and
				// defers the amount, whereas a counter created here rises only to 1 and the key is
				// inserted.
				for(Map.Entry<String, T> e : frequencyTable.entrySet()){
					String key = e.getKey();
					AtomicInteger lock = this.lockTracker.putIfAbsent(key, new AtomicInteger(0));
					if(lock != null)
						lock.incrementAndGet();
				}
			}
			// START sql by transaction
			conn.setAutoCommit(false);
			// All increments share one transaction. A key whose amount was deferred returns kid -1
			// and is left out of result.
			for(Map.Entry<String, T> e : frequencyTable.entrySet()){
				long kid = incrementFrequency(e.getKey(), e.getValue(), conn);
				if(kid > 0)
					result.put(e.getKey(), kid);
			}
			
			// submitting transaction
			conn.commit();
			
			// Release concurrency tracker locks
			synchronized (this) {
				// After the commit, counters at 0 or below are dropped and any higher counter
				// stays in lockTracker.
				for(Map.Entry<String, T> e : frequencyTable.entrySet()){
					String key = e.getKey();
					AtomicInteger lock = this.lockTracker.get(key);
					if(lock!=null && lock.get() <= 0)
						lockTracker.remove(key);
				}
			}		
		} catch (SQLException e) {
			// The retry loop runs at most POOL_RETRY_TIME rounds. A lost connection is reset and
			// the whole map is rerun through the two-argument overload in a new transaction, while
			// "Got error 10000" rolls back and reruns on the same connection. Any other message
			// only rolls back, so the loop runs through its remaining rounds without sleeping and
			// ends as failure.
			int retry = 0;
			String error = e.getMessage();
			do {
				if(retry++ < AiGlobalDB.POOL_RETRY_TIME){
					// If previous failure is LOST connection
					if(error.contains("Connection is closed")){
						try {
							TimeUnit.SECONDS.sleep(AiGlobalDB.POOL_RETRY_INTERVAL);
							System.out.println(String.format("SQL Failure: %s, retrying in %d seconds"
									, e.getMessage(), AiGlobalDB.POOL_RETRY_INTERVAL));
							conn.reset();
							conn.setAutoCommit(false);
							// result may already hold kids from the failed attempt; kids from the
							// rerun overwrite them by key.
							result.putAll(incrementTableWithIdx(frequencyTable, conn));
							conn.commit();
							error = "successful";
						} catch (InterruptedException ie) {
							error = "interrupted";
						} catch (SQLException se) {
							error = se.getMessage();
							// A failure of the rerun carries its own message into the next round,
							// which may select a different branch.
							continue;
						}
						break;
					} else if (error.contains("Got error 10000")){
						try {
							TimeUnit.SECONDS.sleep(AiGlobalDB.POOL_RETRY_INTERVAL);
							System.out.println(String.format("SQL Failure: %s, retrying in %d seconds"
									, e.getMessage(), AiGlobalDB.POOL_RETRY_INTERVAL));
							conn.rollback();
							result.putAll(incrementTableWithIdx(frequencyTable, conn));
							conn.commit();
							error = "successful";
						} catch (InterruptedException ie) {
							error = "interrupted";
						} catch (SQLException se) {
							error = se.getMessage();
							continue;
						}
						break;
					}
					try {
						conn.rollback();
					} catch (SQLException se) {
						error = se.getMessage();
					}
				} else {
					error = "failure";
					break;
				}
			} while (true);
			// Anything but "successful", including an interruption, prints the first exception and
			// rolls back once more.
			if(!error.equals("successful")){
				try {
					e.printStackTrace();
					conn.rollback();
				} catch (SQLException ee) {
					ee.printStackTrace();
				}
			}
		} finally {
			conn.close();
		}
		return result;
	}
	
	@Override
	public Map<String, Long> incrementTableWithIdx(Map<String, T> frequencyTable, IConn conn) throws SQLException {
		if(_DEBUG_5)
			System.out.println(new StringBuilder("[DEBUG-5] Coming into incrementTable() with Map size : ")
					.append(frequencyTable.size()).toString());
		Map<String, Long> result = new HashMap<String, Long>();
		// Concurrency initialization
		// Synchronize thread-local access to lock trackers
		synchronized (this) {
			for(Map.Entry<String, T> e : frequencyTable.entrySet()){
				String key = e.getKey();
				AtomicInteger lock = this.lockTracker.putIfAbsent(key, new AtomicInteger(0));
				if(lock != null)
					lock.incrementAndGet();
			}
		}
		for(Map.Entry<String, T> e : frequencyTable.entrySet()){
			long kid = incrementFrequency(e.getKey(), e.getValue(), conn);
			if(kid > 0)
				result.put(e.getKey(), kid);
		}
		// Release concurrency tracker locks
		synchronized (this) {
			for(Map.Entry<String, T> e : frequencyTable.entrySet()){
				String key = e.getKey();
				AtomicInteger lock = this.lockTracker.get(key);
				if(lock!=null && lock.get() <= 0)
					lockTracker.remove(key);
			}
		}		
		return result;
	}

	@Override
	public void synchronizeTable() {
		IConn conn = new Conn(dbFreq); // Connection mechanism
		Map<String, T> waited;
		// The snapshot and clear happen under the same monitor as saveWaited, so an amount
		// deferred during the flush stays for the next call instead of being lost.
		synchronized (this) {
			waited = new HashMap<String, T>(this.waitTracker);
			this.waitTracker.clear();
		}
		try {
			if(_DEBUG_1)
				System.out.println("[DEBUG-1] Flushing waited items from Trackers...");
			conn.setAutoCommit(false);
			// Waited keys go through incrementFrequency again and may be deferred once more if
			// their counter is still raised.
			for(Map.Entry<String, T> e : waited.entrySet()){
				incrementFrequency(e.getKey(), e.getValue(), conn);
			}
			conn.commit();
			synchronized (this) {
				// After a successful commit every counter in lockTracker is dropped, not only
				// those of the flushed keys.
				this.lockTracker.clear();
			}
			if(_DEBUG_1)
				System.out.println("[DEBUG-1] Flushing waited items from Trackers...Completed");
		} catch (SQLException e) {
			// not written: the items wait for the next flush
			for(Map.Entry<String, T> w : waited.entrySet())
				saveWaited(w.getKey(), w.getValue());
			// The waited amounts are already back in waitTracker, so a lost connection here is
			// only reset, not rerun. Other messages roll back once each round until the rounds run
			// out.
			int retry = 0;
			String error = e.getMessage();
			do {
				if(retry++ < AiGlobalDB.POOL_RETRY_TIME){
					// If previous failure is LOST connection
					if(error.contains("Connection is closed")){
						try {
							TimeUnit.SECONDS.sleep(AiGlobalDB.POOL_RETRY_INTERVAL);
							System.out.println(String.format("SQL Failure: %s, retrying in %d seconds"
									, e.getMessage(), AiGlobalDB.POOL_RETRY_INTERVAL));
							conn.reset();
							error = "successful";
						} catch (InterruptedException ie) {
							error = "interrupted";
						}
						break;
					}
					try {
						conn.rollback();
					} catch (SQLException se) {
						error = se.getMessage();
					}
				} else {
					error = "failure";
					break;
				}
			} while (true);
			if(!error.equals("successful")){
				try {
					e.printStackTrace();
					conn.rollback();
				} catch (SQLException ee) {
					ee.printStackTrace();
				}
			}
		} finally {
			conn.close();
		}
		
	}
	
	/**
	 * Returns true after sleeping POOL_RETRY_INTERVAL seconds while retry is below
	 * POOL_RETRY_TIME. At the limit it resets conn and returns false, and an interrupted sleep
	 * also returns false, so the caller stops retrying.
	 */
	protected boolean retryPool(int retry, String error, IConn conn){
		boolean result = true;
		// Retry SQL access
		if(retry >= AiGlobalDB.POOL_RETRY_TIME){
			System.out.println(String.format("SQL Failure: %s, Resetting connection", error));
			conn.reset();
			result = false;
		} else {
			try {
				System.out.println(String.format("SQL Failure: %s, retrying in %d seconds"
						, error, AiGlobalDB.POOL_RETRY_INTERVAL));
				TimeUnit.SECONDS.sleep(AiGlobalDB.POOL_RETRY_INTERVAL);
			} catch (InterruptedException ee) {
				result = false;
			}
		}
		return result;
	}
	
	@Override
	public Map<String, T> lookUp(String entry) {
		// Matches found by the chosen strategy are then loaded one by one on the same connection.
		// An SQLException from the search or from any load switches to the LIKE search; entries
		// already put into result by the first attempt remain there.
		Map<String, T> result = new HashMap<String, T>();
		IConn conn = new Conn(dbFreq);
		try {
			Collection<String> matchedEntries = null;
			switch (_APPROACH_FTS) {
			case AiGlobalCore.DB_FTS_NORMAL:
				matchedEntries = lookUpEntriesFTS(entry, conn);		
				break;
			case AiGlobalCore.DB_FTS_NGRAM:
				matchedEntries =  lookUpEntriesNGram(entry, conn);	
				break;
			default:
				matchedEntries =  lookUpEntriesLikely(entry, conn);		
			}
			for(String k: matchedEntries)
				result.put(k, load(k, conn));
		} catch (SQLException e) {
			try {
				if(_DEBUG_1)
					System.out.println("FTS cache exceeded, transferring to LIKE % search...");
				Collection<String> matchedEntries = lookUpEntriesLikely(entry, conn);
				for(String k: matchedEntries)
					result.put(k, load(k, conn));
			} catch (SQLException se) {
				se.printStackTrace();
			}
		} finally{	
			conn.close();
		}
		return result;
	}
	
	@Override
	public boolean checkFTS(String entry) {
		// Asks for at most one row, and reports false when the query fails.
		boolean result = false;
		try(IConn conn = new Conn(dbFreq)){
			result = checkFTS(entry, conn, 1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Subclass storage layer, addressed only by kid. The list form must return one value per kid
	 * in the same order, because load(List) pairs them by position. That list may include -1 for
	 * keys that have no kid.
	 */
	protected abstract T loadEntry(Long kid, IConn conn) throws SQLException;
	
	protected abstract List<T> loadEntry(List<Long> kids, IConn conn) throws SQLException;
	
	/**
	 * Must store a new frequency row and return its kid, which updateIndex then maps to the key.
	 */
	protected abstract long saveFrequency(T frequency, IConn conn) throws SQLException;
	
	protected abstract void saveFrequency(long kid, T frequency, IConn conn) throws SQLException;
	
	protected abstract void incrementFrequency(long kid, T amount, IConn conn) throws SQLException;
	
	/**
	 * Combines two deferred amounts for the same key in saveWaited.
	 */
	protected abstract T addFrequency(T a, T b);
	
	protected abstract int deleteFrequency(long kid, IConn conn) throws SQLException;

	/**
	 * Returned by load(String, IConn) for a key that has no kid.
	 */
	protected abstract T defaultFrequency();

	/**
	 * Called by the getFrequency methods once cache holds more than cacheSize entries; the
	 * subclass decides what to evict.
	 */
	protected abstract void cacheSwap();
	
	@Override
	public int delayedSize() {
		// Counts waiting keys, not the sum of their amounts.
		return this.waitTracker.size();
	}
	
	/**
	 * Runs under this object's monitor, like the snapshot in synchronizeTable(). Deferring 3 and
	 * then 4 for one key stores addFrequency(3, 4) for that key.
	 */
	private synchronized void saveWaited(String key, T amount) {
		T newamount = amount;
		if(this.waitTracker.containsKey(key))
			newamount = addFrequency(this.waitTracker.get(key), amount);
		this.waitTracker.put(key, newamount);
	}
	
	/**
	 * Picks the table by entry length and binds likely(encode(entry)) as the LIKE pattern. Hits
	 * are decoded and gathered in a set, so each shingle appears once.
	 */
	private Collection<String> lookUpEntriesLikely(String entry, IConn conn) throws SQLException {
		String templateSql = "SELECT shingle FROM %s WHERE shingle LIKE ?";
		if(entry.length() > SHORT_INDEX_LENGTH)
			templateSql = String.format(templateSql, this.longIndexTable);
		else
			templateSql = String.format(templateSql, this.shortIndexTable);
		
		PreparedStatement ps = conn.prepareStatement(templateSql);
		ps.setString(1, likely(encode(entry)));
		ResultSet rs = ps.executeQuery();
		Set<String> result = new HashSet<String>();
		while(rs.next())
			result.add(decode(rs.getString("shingle")));
		BaseIndex.closeConnection(rs, ps);
		return result;
	}
	
	/**
	 * Uses the same table choice as the LIKE search but matches with a boolean-mode MATCH ...
	 * AGAINST on the encoded entry.
	 */
	private Collection<String> lookUpEntriesNGram(String entry, IConn conn) throws SQLException {
		String templateSql = "SELECT shingle FROM %s WHERE MATCH (shingle) AGAINST(\"%s\" IN BOOLEAN MODE)";
		if(entry.length() > SHORT_INDEX_LENGTH)
			templateSql = String.format(templateSql, this.longIndexTable, encode(entry));
		else
			templateSql = String.format(templateSql, this.shortIndexTable, encode(entry));
		ResultSet rs = conn.executeQuery(templateSql);
		
		Set<String> result = new HashSet<String>();
		while(rs.next())
			result.add(decode(rs.getString("shingle")));
		return result;
	}
	
	private Collection<String> lookUpEntriesFTS(String entry, IConn conn) throws SQLException {
		// A limit of -1 selects the unlimited query below.
		return lookUpEntriesFTS(entry, conn, -1);	
		
	}
	
	private Collection<String> lookUpEntriesFTS(String entry, IConn conn, int limit) throws SQLException {
		entry = StringUtils.escapeFTS(entry);
		// The inner MATCH finds candidate kids through the full-text index and the outer LIKE
		// keeps only the shingles that fit the pattern, both on one table. With limit 1 the second
		// form ends its subquery with "LIMIT 1)", which caps the candidates, not the final rows.
		String templateSql1 = "SELECT shingle FROM %s WHERE kid IN "
				+ "(SELECT kid FROM %s WHERE MATCH(shingle) "
				+ "AGAINST(? IN BOOLEAN MODE)) AND shingle LIKE ?";
		String templateSql2 = new StringBuilder("SELECT shingle FROM %s WHERE kid IN ")
				.append("(SELECT kid FROM %s WHERE MATCH(shingle) ")
				.append("AGAINST(? IN BOOLEAN MODE) LIMIT ")
				.append(limit)
				.append(")")
				.append(" AND shingle LIKE ?")
				.toString();
		String templateSql = templateSql1;
		if(limit > 0)
			templateSql = templateSql2;
		// entry has already been escaped, so the table is chosen by the escaped length.
		if(entry.length() > SHORT_INDEX_LENGTH)
			templateSql = String.format(templateSql, this.longIndexTable, this.longIndexTable);
		else
			templateSql = String.format(templateSql, this.shortIndexTable, this.shortIndexTable);
		
		if(_DEBUG_2)
			System.out.println(new StringBuilder("[DEBUG-2] SQL : ").append(templateSql)
					.append(" Match : ").append(regularly(encode(entry)))
					.append(" Like : ").append(likely(encode(entry)))
					.toString());
		PreparedStatement ps = conn.prepareStatement(templateSql);
		ps.setString(1, regularly(encode(entry)));
		ps.setString(2, likely(encode(entry)));
		ResultSet rs = ps.executeQuery();
		
		Set<String> result = new HashSet<String>();
		while(rs.next())
			result.add(decode(rs.getString("shingle")));
		BaseIndex.closeConnection(rs, ps);
		return result;
	}
	
	/*
	 * Checks whether the full-text index has any match for the entry.
	 */
	private boolean checkFTS(String entry, IConn conn, int limit) throws SQLException {
		// Binds the escaped entry without encode, unlike the lookups above, and the table is again
		// chosen by the escaped length. Any returned row sets result to true.
		boolean result = false;

		entry = StringUtils.escapeFTS(entry);
		String templateSql = new StringBuilder("SELECT kid FROM %s WHERE MATCH(shingle) ")
				.append("AGAINST(? IN BOOLEAN MODE) LIMIT ")
				.append(limit)
				.toString();
		if(entry.length() > SHORT_INDEX_LENGTH)
			templateSql = String.format(templateSql, this.longIndexTable);
		else
			templateSql = String.format(templateSql, this.shortIndexTable);

		if(_DEBUG_2)
			System.out.println(new StringBuilder("[DEBUG-2] SQL : ").append(templateSql)
					.append(" Match : ").append(entry)
					.toString());
		PreparedStatement ps = conn.prepareStatement(templateSql);
		ps.setString(1, entry);
		ResultSet rs = ps.executeQuery();
		
		while(rs.next())
			result = true;
		BaseIndex.closeConnection(rs, ps);
		return result;
	}
	
	/**
	 * Returns -1 when the key has no row, and every caller treats -1 as not indexed.
	 */
	private long getKid(String key, IConn conn) throws SQLException {
		long result = -1;
		String sql = null;
		if(key.length() > SHORT_INDEX_LENGTH)
			sql = new StringBuilder("SELECT kid FROM ")
					.append(this.longIndexTable)
					.append(" WHERE shingle = ?")
					.toString();
		else
			sql = new StringBuilder("SELECT kid FROM ")
					.append(this.shortIndexTable)
					.append(" WHERE shingle = ?")
					.toString();

		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, encode(key));
		ResultSet rs = ps.executeQuery();
		if(rs.next())
			result = rs.getLong(1);
		BaseIndex.closeConnection(rs, ps);
		return result;
	}
	
	/**
	 * To get the total count stats of shingle in DB Index
	 */
	public int getShortIndexStructCount() {
		// Gives -1 when the count query fails.
		int result = -1;
		try {
			result = getStructCount(this.shortIndexTable);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * To get the total count stats of shingle in DB Index
	 */
	public int getLongIndexStructCount() {
		int result = -1;
		try {
			result = getStructCount(this.longIndexTable);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Routine for stats count of a table
	 */
	public int getStructCount(String table) throws SQLException {
		// Opens a connection of its own and closes it together with the statement. result stays -1
		// only if no row comes back.
		int result = -1;
		IConn conn = new Conn(dbFreq);
		String sql = new StringBuilder("SELECT count(*) FROM ")
				.append(table).toString();
		PreparedStatement ps = conn.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		while(rs.next())
			result = rs.getInt(1);
		BaseIndex.closeConnection(rs, ps, conn);
		return result;
	}
	
	/**
	 * The same limit and offset page each table separately, short table first, so up to twice
	 * limit pairs come back. For example, limit 100 and offset 200 return rows 200 to 299 of each
	 * table. Shingles come back as stored, without decode.
	 */
	public List<Pair<String, Long>> getAllStruct(int limit, int offset, IConn conn) throws SQLException {
		List<Pair<String, Long>> result = new ArrayList<Pair<String, Long>>();
		result.addAll(getStruct(this.shortIndexTable, limit, offset, conn));
		result.addAll(getStruct(this.longIndexTable, limit, offset, conn));
		return result;
	}
	
	private List<Pair<String, Long>> getStruct(String table
			, int limit, int offset, IConn conn) throws SQLException {
		List<Pair<String, Long>> result = new ArrayList<Pair<String, Long>>();
		String sql = new StringBuilder("SELECT shingle, kid FROM ")
				.append(table)
				.append(" limit ? offset ?")
				.toString();
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setInt(1, limit);
		ps.setInt(2, offset);
		ResultSet rs = ps.executeQuery();
		while(rs.next())
			result.add(new ImmutablePair<String, Long>(rs.getString(1), rs.getLong(2)));
		BaseIndex.closeConnection(rs, ps);
		return result;
	}
	
	@Override
	public Map<String, Long> getKid(Collection<String> keys, IConn conn) throws SQLException {
		Map<String, Long> result = new HashMap<String, Long>();
		long kid;
		String sqlL = new StringBuilder("SELECT kid FROM ")
				.append(this.longIndexTable)
				.append(" WHERE shingle = ?")
				.toString();
		String sqlS = new StringBuilder("SELECT kid FROM ")
				.append(this.shortIndexTable)
				.append(" WHERE shingle = ?")
				.toString();

		PreparedStatement psL = conn.prepareStatement(sqlL);
		PreparedStatement psS = conn.prepareStatement(sqlS);
		ResultSet rs = null;
		for(String key: keys){
			if(key.length() > SHORT_INDEX_LENGTH){
				psL.setString(1, encode(key));
				rs = psL.executeQuery();
			} else {
				psS.setString(1, encode(key));
				rs = psS.executeQuery();
			}
			kid = -1;
			if(rs.next())
				kid = rs.getLong(1);
			result.put(key, kid);
		}
		BaseIndex.closeConnection(rs);
		BaseIndex.closeConnection(psL);
		BaseIndex.closeConnection(psS);
		return result;
	}
	
	/**
	 * Clears the whole cache first. The long table is tried first and its row count is returned if
	 * any row went; otherwise the short table is tried, and 0 means neither held the kid. The
	 * frequency row itself is left in place.
	 */
	public int deleteIndexWord(long kid, IConn conn) throws SQLException {
		int result = 0;
		cache.clear();
		String sql = new StringBuilder("delete from ").append(this.longIndexTable)
				.append(" WHERE kid = ?").toString();
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setLong(1, kid);
		result = ps.executeUpdate();
		BaseIndex.closeConnection(ps);
		if(result > 0)
			return result;
		sql = new StringBuilder("delete from ").append(this.shortIndexTable)
				.append(" WHERE kid = ?").toString();
		ps = conn.prepareStatement(sql);
		ps.setLong(1, kid);
		result = ps.executeUpdate();
		BaseIndex.closeConnection(ps);
		return result;
	}
	
	/**
	 * Replaces the old key with the new key in every matching shingle.
	 */
	private void updateIndexWord(String oldKey, String newKey, IConn conn) throws SQLException {
		String sql = null;
		// The table is chosen by the old key's length, and every occurrence of encode(oldKey)
		// inside a matching shingle is replaced, not only a whole-shingle match.
		if(oldKey.length() > SHORT_INDEX_LENGTH)
			sql  = new StringBuilder("UPDATE ").append(this.longIndexTable)
			.append(" SET shingle = REPLACE(shingle, ?, ?) WHERE shingle LIKE ?")
			.toString();
		else
			sql  = new StringBuilder("UPDATE ").append(this.shortIndexTable)
			.append(" SET shingle = REPLACE(shingle, ?, ?) WHERE shingle LIKE ?")
			.toString();
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, encode(oldKey));
		ps.setString(2, encode(newKey));
		ps.setString(3, "%" + encode(oldKey) + "%");
		ps.executeUpdate();
		BaseIndex.closeConnection(ps);
		// a short key also stands inside the longer shingles
		if(oldKey.length() <= SHORT_INDEX_LENGTH){
			// The same statement text is reused by substituting the long table name into the SQL
			// string.
			ps = conn.prepareStatement(sql.replace(this.shortIndexTable, this.longIndexTable));
			ps.setString(1, encode(oldKey));
			ps.setString(2, encode(newKey));
			ps.setString(3, "%" + encode(oldKey) + "%");
			ps.executeUpdate();
			BaseIndex.closeConnection(ps);
		}
	}
	
	/**
	 * Inserts the key to kid mapping; an already existing key is left unchanged.
	 */
	private void updateIndex(String key, long kid, IConn conn) throws SQLException {
		// Both on-duplicate clauses assign a column to itself, so inserting a key that already
		// exists succeeds without changing its kid.
		String sql = null;
		if(key.length() > SHORT_INDEX_LENGTH)
			sql  = new StringBuilder("insert into ").append(this.longIndexTable)
				.append("(shingle, kid) values(?, ?)")
				.append(" on duplicate key update kid = kid").toString();
		else
			sql  = new StringBuilder("insert into ").append(this.shortIndexTable)
					.append("(shingle, kid) values(?, ?)")
					.append(" on duplicate key update shingle = shingle").toString();
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, encode(key));
		ps.setLong(2, kid);
		ps.executeUpdate();
		BaseIndex.closeConnection(ps);
		// The key now has a kid, so later batch loads must query it again.
		blanks.remove(key);
	}
	
	private long incrementFrequency(String key, T amount, IConn conn) throws SQLException {
		boolean proceed = true; 
		// Looks the kid up first without any lock, so the usual case of an indexed key takes no
		// monitor. A miss leads to a recheck under the key's counter.
		long kid = getKid(key, conn);
		if(kid == -1){
			proceed = false;
			AtomicInteger lock = null;
			// Synchronize thread-level access to lock trackers
			synchronized (this) {	
				// putIfAbsent returns null when it inserted, so the counter is read back to get
				// the stored object.
				lock = this.lockTracker.putIfAbsent(key, new AtomicInteger(0));
				if(lock == null) // Retrieve the lock object
					lock = this.lockTracker.get(key);
			}

			// Synchronize thread-level access to Key-specific lock trackers
			synchronized (lock) {
				lock.incrementAndGet();
				kid = getKid(key, conn);
				// Only a holder that sees the counter at 1 or less inserts, storing amount as the
				// new row's value, so no increment follows. A higher count means another
				// registration of the key is outstanding, and the amount is deferred while kid
				// stays -1.
				if(kid == -1){
					proceed = false;
					if(lock.get() <= 1) {
						kid = saveFrequency(amount, conn);
						updateIndex(key, kid, conn);
					} else {
						/*
						 * Save delayed (concurrency) access to storage
						 */
						saveWaited(key, amount);
						lock.decrementAndGet();
						if(_DEBUG_4)
							System.out.println(new StringBuilder("[DEBUG-4]")
								.append("Current Key : ").append(key)
								.append(" in Waited Pool Size : ").append(this.delayedSize())
								.toString());
					}
				} else {
					// Another thread indexed the key between the two lookups, so the amount is
					// added to its existing row.
					proceed = true;
				}
				lock.decrementAndGet();
			}
		}
				
		if(proceed)
			incrementFrequency(kid, amount, conn);
		
		// Removes entry of cache
		cache.remove(key);
		
		// Returns the key's kid, or -1 when the amount was deferred.
		return kid;
	}

	/**
	 * Fresh access routine to storage layer to save frequency.
	 */
	private void saveFrequency(String key, T frequency, IConn conn) throws SQLException {
		// Same double lookup as the increment path, but the counter is raised under this object's
		// monitor and a missing key is always inserted, never deferred. The counter is dropped
		// once it falls back to 0.
		long kid = getKid(key, conn);
		if(kid == -1){
			boolean proceed = false;
			AtomicInteger lock = null;
			// Synchronize thread-level access to lock trackers
			synchronized (this) { // to concurrently lock tracker
				lock = this.lockTracker.putIfAbsent(key, new AtomicInteger(0));
				if(lock == null) // Retrieve the lock object
					lock = this.lockTracker.get(key);
				lock.incrementAndGet();
			}

			// Synchronize thread-level access to Key-specific lock trackers
			synchronized (lock) {
				kid = getKid(key, conn);
				if(kid == -1){
					kid = saveFrequency(frequency, conn);
					updateIndex(key, kid, conn);
				} else {
					proceed = true;
				}
			}
			lock.decrementAndGet();
			
			if(proceed)
				saveFrequency(kid, frequency, conn);

			// Synchronize thread-level access to lock tracker
			// Clearing local lock confirmed by an empty key-specific lock
			synchronized (this) { // to concurrently delete key-specific lock tracker
				if(lock.get() == 0)
					this.lockTracker.remove(key);
			}		
		} else {
			saveFrequency(kid, frequency, conn);
		}		
		// Removes entry of cache
		cache.remove(key);
	}
	
	private T load(String key) throws SQLException {
		T result = null;
		// Uses a connection of its own; a failure is printed and null is returned instead of being
		// thrown.
		Conn conn = new Conn(dbFreq);
		try {
			result = load(key, conn);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally{
			conn.close();
		}
		return result;
	}
	
	private T load(String key, IConn conn) throws SQLException {
		T result = null;
		try{
			long kid = getKid(key, conn);
			if(kid == -1)
				result = defaultFrequency();
			else 
				result = loadEntry(kid, conn);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);
		}
		return result;
	}
	
	private Map<String, T> load(List<String> keys) {
		Map<String, T> result = new HashMap<String, T>();
		// Alters the caller's list in place by removing keys from blanks.
		keys.removeAll(blanks);
		if(keys.size() > 0){
			try(IConn conn = new Conn(dbFreq)){
				// Kids in the same order as keys
				Map<String, Long> kidMap = getKid(keys, conn);
				List<Long> kids = new ArrayList<Long>();
				for(String key : keys)
					kids.add(kidMap.get(key));
				List<T> freqs = loadEntry(kids, conn);
				for(int idx=0; idx<keys.size(); idx++){
					// Keys with a kid of 0 or less are recorded in blanks. For example, keys a and
					// b with kids 7 and -1 put a with the first loaded value into the result, and
					// b into blanks.
					if(kids.get(idx) > 0)
						result.put(keys.get(idx), freqs.get(idx));
					else
						blanks.add(keys.get(idx));
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	private Map<Long, String> getEntryByIdx(Collection<Long> idx, String table){
		// An empty collection returns at once without opening a connection.
		if(idx.isEmpty())
			return new HashMap<Long, String>();
		// The kids are deduplicated and joined by StrUtil.joinSQLInStr into the IN list. Shingles
		// are returned as stored, without decode, and a query failure returns whatever was read
		// before it.
		String sql = String.format("SELECT kid, shingle FROM %s WHERE kid IN(%s)"
				, table
				, StrUtil.joinSQLInStr(new HashSet<Long>(idx)));
		ResultSet rs = null;
		IConn conn = null;
		Map<Long, String> result = new HashMap<Long, String>();
		try {
			conn = new Conn(dbFreq);
			rs = conn.executeQuery(sql);
			while(rs.next())
				result.put(rs.getLong("kid"), rs.getString("shingle"));
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, conn);
		}
		return result;
	}
}
