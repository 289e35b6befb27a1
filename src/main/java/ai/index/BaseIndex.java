/*
 * Base for index classes. It supplies a connection through getCurrentConn and offers null-tolerant
 * helpers to close a result set, a statement and a connection. The three-argument closeConnection
 * closes them in that order, each in its own try block, so a failure closing one is printed and
 * the rest are still closed. Each overload forwards to it with null for the parts it lacks.
 */
package ai.index;

import ai.dao.Conn;
import ai.dao.IConn;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class BaseIndex implements IIndex {

	/**
	 * Builds a fresh Conn on every call; the caller owns it and must close it.
	 */
	public IConn getCurrentConn() {
		return new Conn();
	}

	public static void closeConnection(ResultSet rs, Statement ps, Connection conn) {
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			if (ps != null)
				ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void closeConnection(ResultSet rs, Statement ps) {
		closeConnection(rs, ps, null);
	}

	public static void closeConnection(ResultSet rs, Connection conn) {
		closeConnection(rs, null, conn);
	}

	public static void closeConnection(Statement ps, Connection conn) {
		closeConnection(null, ps, conn);
	}

	public static void closeConnection(ResultSet rs) {
		closeConnection(rs, null, null);
	}

	public static void closeConnection(Statement ps) {
		closeConnection(null, ps, null);
	}

	public static void closeConnection(Connection conn) {
		closeConnection(null, null, conn);
	}
}
