/*
 * Wraps one JDBC Connection taken from a named HikariDS pool and implements IConn over it. The
 * constructor opens the connection at once, close() gives it up, and reset() closes it and takes a
 * fresh one from the same pool. executeQuery and executeUpdate create and own their Statement. The
 * remaining overrides pass straight through to the held connection, with the same arguments and
 * exceptions. Because reset replaces the held connection, statements, savepoints and other objects
 * obtained before a reset belong to the closed connection.
 */
package ai.dao;

import ai.core.AiGlobalDB;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * 从 HikariDS 的连接池取得的数据库连接：executeQuery/executeUpdate 使用内部 Statement，
 * 其余方法委托给池中的连接
 */
public class Conn implements IConn {
	/**
	 * Fixed at construction, so every reset reopens from this same pool.
	 */
	private final String poolName;
	/**
	 * Not final, because open() assigns it in the constructor and again on each reset().
	 */
	private Connection connection;

	/**
	 * Uses AiGlobalDB.defaultDB as the pool, so new Conn() behaves like new
	 * Conn(AiGlobalDB.defaultDB).
	 */
	public Conn() {
		this(AiGlobalDB.defaultDB);
	}

	/**
	 * Opens at once, so a Conn never exists without having obtained a connection; if the pool
	 * yields none, the constructor throws.
	 */
	public Conn(String poolName) {
		this.poolName = poolName;
		open();
	}

	private void open() {
		try {
			connection = HikariDS.getConnection(poolName);
		} catch (SQLException e) {
			throw new IllegalStateException("No connection from pool " + poolName, e);
		}
	}

	@Override
	public boolean isClosed() {
		try {
			return connection.isClosed();
		} catch (SQLException e) {
			// A failed check counts as closed, so isClosed() never throws to its caller.
			return true;
		}
	}

	@Override
	public void close() {
		try {
			// The isClosed guard makes a second close() do nothing. A failure is printed and
			// swallowed, so close() never throws out of a try-with-resources block.
			if (!connection.isClosed())
				connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reset() {
		// Order matters here: the old connection is closed before the new one is taken. If open()
		// then fails, the IllegalStateException leaves this Conn holding the closed connection.
		close();
		open();
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		// 内部 Statement 随 ResultSet 的关闭而关闭
		Statement statement = connection.createStatement();
		// The caller owns only the returned ResultSet; if the caller never closes it, this
		// Statement stays open as well.
		statement.closeOnCompletion();
		try {
			return statement.executeQuery(sql);
		} catch (SQLException e) {
			// When the query fails there is no ResultSet to trigger closeOnCompletion, so the
			// Statement is closed here before the same exception is rethrown.
			statement.close();
			throw e;
		}
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		// try-with-resources closes the Statement whether the update succeeds or throws; the
		// result is the driver's affected-row count.
		try (Statement statement = connection.createStatement()) {
			return statement.executeUpdate(sql);
		}
	}

	@Override
	public Statement createStatement() throws SQLException {
		// Unlike the two execute methods, statements created here and below are left to the caller
		// to close.
		return connection.createStatement();
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return connection.prepareCall(sql);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return connection.nativeSQL(sql);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// commit() and rollback() only apply once autocommit is turned off here, because JDBC
		// rejects them while autocommit is on.
		connection.setAutoCommit(autoCommit);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return connection.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		connection.commit();
	}

	@Override
	public void rollback() throws SQLException {
		connection.rollback();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return connection.getMetaData();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		connection.setReadOnly(readOnly);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly();
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		connection.setCatalog(catalog);
	}

	@Override
	public String getCatalog() throws SQLException {
		return connection.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		connection.setTransactionIsolation(level);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return connection.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return connection.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		connection.clearWarnings();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection.createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return connection.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		connection.setTypeMap(map);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		connection.setHoldability(holdability);
	}

	@Override
	public int getHoldability() throws SQLException {
		return connection.getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		// Savepoints belong to the held connection's current transaction and stop being valid once
		// it commits, rolls back, or reset() replaces the connection.
		return connection.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return connection.setSavepoint(name);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		connection.rollback(savepoint);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		connection.releaseSavepoint(savepoint);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return connection.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return connection.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return connection.prepareStatement(sql, columnNames);
	}

	@Override
	public Clob createClob() throws SQLException {
		return connection.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return connection.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return connection.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return connection.createSQLXML();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		// The timeout is in seconds; JDBC rejects a negative value with an SQLException.
		return connection.isValid(timeout);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// Declares SQLClientInfoException, a subtype of SQLException, as Connection itself does.
		connection.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		connection.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return connection.getClientInfo(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return connection.getClientInfo();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return connection.createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return connection.createStruct(typeName, attributes);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		connection.setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException {
		return connection.getSchema();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		// After abort, isClosed() on this Conn reports the held connection as closed.
		connection.abort(executor);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		// Under JDBC, a value of 0 milliseconds means no limit.
		connection.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return connection.getNetworkTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Both wrapper queries go to the held connection, so they answer for the pooled
		// connection's class, not for Conn.
		return connection.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return connection.isWrapperFor(iface);
	}
}
