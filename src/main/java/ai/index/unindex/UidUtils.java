/*
 * Runs MAX queries for the largest node and edge ids, and passes universal and group id requests
 * to the allocators in BaseUnindex and BaseBitmap.
 */
package ai.index.unindex;

import ai.dao.IConn;
import ai.mapping.bitmap.BaseBitmap;

import java.sql.ResultSet;
import java.sql.SQLException;

public class UidUtils {

    private static final String Index_Table_Name = "ai_unindex_edge";
    private static final String GROUP_BITMAP_TABLE_NAME = "ai_bitmap_group";

    public static int maxNid(IConn con) throws SQLException {
        // Stays -1 only if the query returns no row; on an empty table MAX yields SQL NULL, which
        // JDBC getInt reads as 0.
        int nid = -1;
        ResultSet rs = null;
        String sql = "select MAX(nid) from ai_unindex_node";
        rs = con.executeQuery(sql);

        // The aggregate yields at most one row; the loop keeps the last value read.
        while (rs.next()) {
            nid = rs.getInt(1);
        }
        return nid;
    }

    public static int maxEid(IConn con) throws SQLException {
        int eid = -1;
        ResultSet rs = null;
        String sql = "select MAX(eid) from " + Index_Table_Name;
        rs = con.executeQuery(sql);

        while (rs.next()) {
            eid = rs.getInt(1);
        }

        return eid;
    }

    /**
     * Each call advances the shared counter, so it consumes a fresh id rather than only reading
     * the current maximum.
     */
    public static int getMaxUID(IConn con) throws SQLException {
        return BaseUnindex.getNextAvailableUid(con);
    }

    public static int getMaxGID(IConn con) throws SQLException {
        return BaseBitmap.getNextAvailableGid(con);
    }
}
