/*
 * A Connection whose isClosed and close cannot throw SQLException, with added reset and direct
 * SQL-string query and update methods.
 */
package ai.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface IConn extends Connection,AutoCloseable {
	boolean isClosed();
	void close();
	void reset();
	ResultSet executeQuery(String sql) throws SQLException;
	int executeUpdate(String sql) throws SQLException;
}
