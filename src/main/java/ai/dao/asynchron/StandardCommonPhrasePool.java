/*
 * Backs a StandardDBPool of phrases with one table, where the processed column holds each phrase's
 * pool state and tid is its generated id. The read methods (both contains and getItem) each open a
 * connection from dbPool and loop, reopening it while retryPool allows another attempt after an
 * SQLException. Every other method runs on the caller's connection and leaves transaction handling
 * to the caller. takeByState with a transition table selects rows by state, highest priority and
 * then lowest dimension first, locks them with FOR UPDATE and moves each to its next state.
 * loadCacheAndLock uses it with the manager's forward table, and undoTransition moves rows back
 * through the manager's reverse mapping.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalCore;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.utils.StrUtil;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class StandardCommonPhrasePool extends StandardDBPool<PooledPhrase> {
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;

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
	 * Table name is put straight into every SQL string, so it must be a valid identifier.
	 */
	private String tableName;
	
	public StandardCommonPhrasePool(int cacheSize, String tableName, int defaultBaseLine, PoolStateTransitionManager transitions) {
		super(cacheSize, defaultBaseLine, transitions);
		this.tableName = tableName;
	}

	@Override
	public boolean contains(PooledPhrase data, Collection<? extends Integer> states) {
		// The EXISTS subquery returns a single 1 or 0, matching the text only among rows whose
		// state is in the given set.
		String sql = String.format("SELECT EXISTS(SELECT * FROM %s WHERE sentence = ? AND processed IN (%s))", tableName, StrUtil.joinSQLInStr(new ArrayList<>(states)));
		int retry = 0;
		boolean exists = false;
		while (true) {
			// A new connection is made on each pass because the finally block closes the one from
			// the failed attempt.
			Conn conn = new Conn(dbPool);
			PreparedStatement ps;
			try {
				ps = conn.prepareStatement(sql);
				ps.setString(1, data.getText());
				ResultSet rs = ps.executeQuery();
				exists = false;
				if (rs.next()) {
					exists = rs.getInt(1) > 0;
				}
				BaseIndex.closeConnection(rs, ps);
				return exists;
			} catch (SQLException e) {
				// try again as long as retryPool allows it
				if (retryPool(retry++, e.getMessage(), conn)) {
					continue;
				}
				
				// Reached when retryPool refuses another attempt; the failure is printed and the
				// method reports false.
				e.printStackTrace();
				break;
			} finally {
				conn.close();
			}
		}
		return false;
	}
	
	@Override
	public boolean contains(PooledPhrase data) {
		String sql = "SELECT EXISTS(SELECT * FROM " + tableName + " WHERE sentence = ? limit 1)";
		int retry = 0;
		boolean exists = false;
		while (true) {
			Conn conn = new Conn(dbPool);
			PreparedStatement ps;
			try {
				ps = conn.prepareStatement(sql);
				ps.setString(1, data.getText());
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					exists = rs.getInt(1) > 0;
				}
				BaseIndex.closeConnection(rs, ps);
				return exists;
			} catch (SQLException e) {
				// try again as long as retryPool allows it
				if (retryPool(retry++, e.getMessage(), conn)) {
					continue;
				}
				
				e.printStackTrace();
				break;
			} finally {
				conn.close();
			}
		}
		return false;
	}
	
	@Override
	public void delete(PooledPhrase item, IConn conn) throws SQLException { 
		 // A negative tid means the phrase has no known row id, so rows are deleted by sentence
		 // text. Any other tid, including 0, deletes by id.
		 if (item.getTid() < 0) {
			    delete(item.getText(), conn);
      } else {
	      String psStr = "delete from " +tableName + " where tid = ?";
	      PreparedStatement ps = conn.prepareStatement(psStr);
	      ps.setInt(1, item.getTid());
	      ps.executeUpdate();	   
	      BaseIndex.closeConnection(ps);		
      }	   

	}
	/**
	 * All deletes share one connection. After a retryable failure the whole list is replayed from
	 * the start on a new connection, so phrases already removed are simply deleted again, matching
	 * no rows. A failure that retryPool refuses is wrapped in an IOException.
	 */
	public void deletePhrases(Collection<String> phrases) throws IOException {
			int retry = 0;
			while (true) {
				Conn conn = new Conn(dbPool);
				try {
					for (String i : phrases)
						delete(i, conn);
					return;
				} catch (SQLException e) {
					if (retryPool(retry++, e.getMessage(), conn)) {
						continue;
					}
					throw new IOException(e);
				} finally {
					conn.close();
				}
			}
		}


	/**
	 * Removes every row whose sentence matches, so duplicate texts all go.
	 */
	public void delete(String phrase, IConn conn) throws SQLException {
		String psStr = "delete from " +tableName + " where sentence = ?";
		PreparedStatement ps;

			ps = conn.prepareStatement(psStr);
			ps.setString(1, phrase);
			ps.executeUpdate();
		
		
		BaseIndex.closeConnection(ps);
	}

	@Override
	public PooledPhrase getItem(int id) {
		String sql = String.format("SELECT * FROM %s WHERE tid = ?", tableName);
		int retry = 0;
		while (true) {
			Conn conn = new Conn(dbPool);
			PreparedStatement ps;
			try {
				ps = conn.prepareStatement(sql);
				ps.setInt(1, id);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					String text = rs.getString("sentence");
					int dimension = rs.getInt("dimension");
					int processed = rs.getInt("processed");
					int priority = rs.getInt("priority");
					
					PooledPhrase sentence = new PooledPhrase(dimension, id, processed, text);
					sentence.setPriority(priority);
					BaseIndex.closeConnection(rs, ps);
					return sentence;
				}
				BaseIndex.closeConnection(rs, ps);
				return null;
			} catch (SQLException e) {
				// try again as long as retryPool allows it
				if (retryPool(retry++, e.getMessage(), conn)) {
					continue;
				}
				
				e.printStackTrace();
				break;
			} finally {
				conn.close();
			}
		}
		return null;
	}

	@Override
	protected void put(PooledPhrase data, Integer state, IConn conn) throws SQLException {
		String psStr = "insert into " + tableName
				+ "(sentence, dimension, processed, priority) values(?, ?, ?, ?)";
		PreparedStatement ps = conn.prepareStatement(psStr, Statement.RETURN_GENERATED_KEYS);	
		ps.setInt(2, data.getDimension());
		ps.setString(1, data.getText());
		ps.setInt(3, state);
		ps.setInt(4, data.getPriority());
		ps.executeUpdate();
		ResultSet k = ps.getGeneratedKeys();
		if (k.next()) {
			data.setTid(k.getInt(1));
		}		
		BaseIndex.closeConnection(ps);
	}

	@Override
	protected void undoTransition(Collection<PooledPhrase> data, PoolStateTransitionManager manager, IConn conn) throws SQLException {
		Collection<Integer> tids = new HashSet<>();
		for (PooledPhrase p : data) {
			tids.add(p.getTid());
		}
		String sql = String.format("SELECT tid, processed FROM %s WHERE processed IN (%s) AND tid IN (%s) FOR UPDATE", 
				tableName, StrUtil.joinSQLInStr(new ArrayList<Integer>(manager.getRange())), StrUtil.joinSQLInStr(new ArrayList<Integer>(tids)));
		PreparedStatement ps = conn.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		
		String updateSql = String.format("UPDATE %s SET processed = ? WHERE tid = ?", tableName);
		PreparedStatement updatePs = conn.prepareStatement(updateSql);
		
		while (rs.next()) {
			// Each row is moved individually, since the reverse state depends on its current
			// processed value.
			Integer transitionState = manager.reverseTransition(rs.getInt("processed"));
			updatePs.setInt(1, transitionState);
			updatePs.setInt(2, rs.getInt("tid"));
			updatePs.executeUpdate();
		}
		
		BaseIndex.closeConnection(rs, ps);
		BaseIndex.closeConnection(updatePs);
	}

	@Override
	protected Collection<PooledPhrase> loadCacheAndLock(int amount, PoolStateTransitionManager manager, IConn conn) throws SQLException {
		return takeByState(manager.getDomain(), manager.generateForwardTable(), amount, conn);
	}

	@Override
	protected void transition(Integer src, Integer target, IConn conn) throws SQLException {
		String sql = String.format("UPDATE %s SET processed = ? WHERE processed = ?", tableName);
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setInt(1, target);
		ps.setInt(2, src);
		ps.executeUpdate();
		
		BaseIndex.closeConnection(ps);
	}

	@Override
	protected void transition(PooledPhrase phrase, Integer src, Integer target, IConn conn) throws SQLException {
		// Only a positive tid is used as an id; otherwise the row is found by its sentence text.
		if (phrase.getTid() > 0) {
			transitionById(phrase.getTid(), src, target, conn);
		} else {
			transitionByText(phrase.getText(), src, target, conn);
		}		
	}

	@Override
	protected Collection<PooledPhrase> takeByState(Collection<? extends Integer> states, Map<? extends Integer, ? extends Integer> transitionTable, int amount, IConn conn) throws SQLException {
		String sql = String.format("SELECT * FROM %s WHERE processed IN (%s) ORDER BY priority DESC, dimension ASC LIMIT ? FOR UPDATE", 
				tableName, StrUtil.joinSQLInStr(new ArrayList<>(states)));
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setInt(1, amount);
		ResultSet rs = ps.executeQuery();
		
		String updateSql = String.format("UPDATE %s SET processed = ? WHERE tid = ?", tableName);
		PreparedStatement updatePs = conn.prepareStatement(updateSql);
		
		List<PooledPhrase> result = new ArrayList<>();
		
		while (rs.next()) {
			String text = rs.getString("sentence");
			int id = rs.getInt("tid");
			int dimension = rs.getInt("dimension");
			int processed = rs.getInt("processed");
			int priority = rs.getInt("priority");
			PooledPhrase p = new PooledPhrase(dimension, id, processed, text);
			p.setPriority(priority);
			Integer transitionState = transitionTable.get(processed);
			if (transitionState == null) {
				throw new IllegalArgumentException("Incomplete transition table");
			}
			updatePs.setInt(1, transitionState);
			updatePs.setInt(2, id);
			updatePs.executeUpdate();
			
			result.add(p);
		}
		
		BaseIndex.closeConnection(rs, ps);
		BaseIndex.closeConnection(updatePs);
		
		return result;
	}

	@Override
	protected Collection<PooledPhrase> takeByState(Collection<? extends Integer> states, int amount, IConn conn) throws SQLException {
		String sql = String.format("SELECT * FROM %s WHERE processed IN (%s) and dimension <= %d ORDER BY priority DESC, dimension asc LIMIT ?", 
				tableName, StrUtil.joinSQLInStr(new ArrayList<>(states)), 13);
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setInt(1, amount);
		ResultSet rs = ps.executeQuery();
		
		
		List<PooledPhrase> result = new ArrayList<>();
		
		while (rs.next()) {
			String text = rs.getString("sentence");
			int id = rs.getInt("tid");
			int dimension = rs.getInt("dimension");
			int processed = rs.getInt("processed");
			int priority = rs.getInt("priority");
			PooledPhrase p = new PooledPhrase(dimension, id, processed, text);
			p.setPriority(priority);
			result.add(p);
		}
		
		BaseIndex.closeConnection(rs, ps);	
		return result;
	}
	
	@Override
	protected int asState(PooledPhrase item) {
		return item.getProcessed();
	}

	/**
	 * The processed = src condition makes this a no-op when the row has already left src, so a
	 * stale source state changes nothing.
	 */
	private void transitionById(int id, int src, int target, IConn conn) throws SQLException {
		String sql = String.format("UPDATE %s SET processed = ? WHERE processed = ? AND tid = ?", tableName);
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setInt(1, target);
		ps.setInt(2, src);
		ps.setInt(3, id);
		ps.executeUpdate();
		BaseIndex.closeConnection(ps);
	}
	
	/**
	 * Moves every row with this text that is still in src, which can be more than one row.
	 */
	private void transitionByText(String text, int src, int target, IConn conn) throws SQLException {
		String sql = String.format("UPDATE %s SET processed = ? WHERE processed = ? AND sentence = ?", tableName);
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setInt(1, target);
		ps.setInt(2, src);
		ps.setString(3, text);
		ps.executeUpdate();
		BaseIndex.closeConnection(ps);
	}
}
