/*
 * Stores Double frequencies in one SQL table keyed by kid and supplies the row-level load, insert,
 * overwrite, increment and delete operations, plus the addition and the 0.0 default, that the
 * inherited indexed, cached frequency table calls. The table name is given once at construction
 * and concatenated into every statement, while kids and values are bound as parameters. Each
 * method prepares its statements on the caller's connection and closes them before returning, so
 * the caller owns the connection and any transaction. cacheSwap snapshots the inherited cache keys
 * and hands them to a background CacheSwapMapper thread.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalCore;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StandardDBFrequencyTable extends DBIndexedFrequencyTable<Double> {

	/**
	 * The flags are cumulative: the static block below turns on every flag up to the global level,
	 * so a level of 3 enables _DEBUG_1, _DEBUG_2 and _DEBUG_3.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	/**
	 * Name of the SQL table holding (kid, frequency) rows, used as given in every statement.
	 */
	private String freqTable;
	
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
	
	
	public StandardDBFrequencyTable(int cacheSize, String shortIndexTable, String longIndexTable, String freqTable) {
		super(cacheSize, shortIndexTable, longIndexTable);
		this.freqTable = freqTable;
	}

	@Override
	protected Double loadEntry(Long kid, IConn conn) throws SQLException {
		String sql = new StringBuilder("SELECT frequency FROM ").append(freqTable).append(" WHERE kid = ?").toString();
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setLong(1, kid);
		ResultSet rs = ps.executeQuery();
		// A kid with no row yields defaultFrequency(), 0.0, rather than null.
		Double result = defaultFrequency();
		if (rs.next()) {
			result = rs.getDouble(1);
		}

		BaseIndex.closeConnection(rs, ps);

		return result;
	}

	@Override
	protected List<Double> loadEntry(List<Long> kid, IConn conn) throws SQLException {
		List<Double> result = new ArrayList<Double>();
		String sql = new StringBuilder("SELECT frequency FROM ").append(freqTable).append(" WHERE kid = ?").toString();
		PreparedStatement ps = conn.prepareStatement(sql);

		Double freq = null;
		ResultSet rs = null;
		// One prepared statement is rebound for each kid, and results keep the input order, one
		// value per kid.
		for (Long singleKid : kid) {
			freq = defaultFrequency();
			// Negative kids skip the query and get the 0.0 default, so the list still lines up
			// with the input.
			if (singleKid < 0) {
				result.add(freq);
				continue;
			}
			
			ps.setLong(1, singleKid);
			rs = ps.executeQuery();
			if (rs.next()) {
				freq = rs.getDouble(1);
			}
			result.add(freq);
		}
		BaseIndex.closeConnection(rs, ps);

		return result;
	}

	@Override
	protected long saveFrequency(Double frequency, IConn conn) throws SQLException {
		// Only frequency is supplied, so the kid comes from the generated key the database assigns
		// to the new row.
		String sql = new StringBuilder("INSERT INTO ").append(freqTable).append("(frequency) values(?)").toString();
		PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		ps.setDouble(1, frequency);
		ps.executeUpdate();

		ResultSet ks = ps.getGeneratedKeys();
		// The result is read from the first generated key, which becomes the kid for the new row.
		ks.next();
		long result = ks.getLong(1);
		BaseIndex.closeConnection(ks, ps);
		return result;
	}

	@Override
	protected void saveFrequency(long kid, Double frequency, IConn conn) throws SQLException {
		String sql = new StringBuilder("UPDATE ").append(freqTable).append(" SET frequency = ? WHERE kid = ?").toString();
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setDouble(1, frequency);
		ps.setLong(2, kid);
		ps.executeUpdate();
		BaseIndex.closeConnection(ps);
	}

	@Override
	protected void incrementFrequency(long kid, Double amount, IConn conn) throws SQLException {
		// The addition happens in SQL, so the stored value grows without first reading it back; if
		// no row matches, nothing changes.
		String sql = new StringBuilder("UPDATE ").append(freqTable).append(" SET frequency = frequency + ? WHERE kid = ?").toString();
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setDouble(1, amount);
		ps.setLong(2, kid);
		ps.executeUpdate();
		BaseIndex.closeConnection(ps);
	}

	@Override
	protected int deleteFrequency(long kid, IConn conn) throws SQLException {
		String sql = new StringBuilder("delete from ").append(freqTable).append(" WHERE kid = ?").toString();
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setLong(1, kid);
		// Rows removed: 0 when the kid had no row.
		int result = ps.executeUpdate();
		BaseIndex.closeConnection(ps);
		
		return result;		
	}
	

	@Override
	protected Double addFrequency(Double old, Double amount) {
		return old + amount;
	}

	@Override
	protected Double defaultFrequency() {
		return 0.0;
	}
	
	@Override
	protected void cacheSwap() {
		Set<String> keys = new HashSet<String>();
		// Locking cacheSum makes the test and the marking one step, so at most one caller starts a
		// swap; a second caller sees the negative mark and returns.
		synchronized (cacheSum) {
			// a negative sum marks a swap already in progress
			if(cacheSum[0] < 0.0){
				return;
			}
			cacheSum[0] = -1.0;
			// Keys are copied under the cache lock so the mapper thread works on a fixed snapshot
			// while the cache keeps changing.
			synchronized (cache) {
				keys.addAll(cache.keySet());
			}
		}
		
		if(_DEBUG_1) {
			System.out.println("[DEBUG-1] Coming into cache swap...");
		}
		
		new CacheSwapMapper(keys, cache, cacheSum).start();
	}
}
