/*
 * Lists a table's column names from JDBC metadata in the current catalog, across any schema. An
 * SQLException is printed, and the names read up to that point are returned.
 */
package ai.utils;

import ai.dao.IConn;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TableUtil {
	/**
	 * 表的字段名，不关闭连接
	 */
	public static List<String> getFiledName(IConn conn, String table) {
		List<String> result = new ArrayList<String>();
		try (ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), null, table, null)) {
			while (rs.next())
				result.add(rs.getString("COLUMN_NAME"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
}
