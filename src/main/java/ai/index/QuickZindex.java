/*
 * Keeps a two-column table of nid and did pairs, mirroring DictZindex's operations against its own
 * table name, apart from having no did lookup by nid. Reads go from did to nid, either one did at
 * a time or many dids through fixed-size batched IN queries merged into a map. Writes use insert
 * ignore, so an existing pair is skipped and counted as zero. Methods without an IConn parameter
 * take a connection, close it, and turn failures into empty or false results. Methods with an
 * IConn parameter leave the connection, and in bulk inserts the last uncommitted rows, to the
 * caller.
 */
package ai.index;

import ai.dao.Conn;
import ai.dao.IConn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class QuickZindex extends BaseIndex {
	/**
	 * Every query and update in this class formats this table name into its SQL.
	 */
	public static final String Index_Table_Name = "ai_zindex_dict";
	/**
	 * Fixes how many ? placeholders the batched did lookup prepares; each execution binds all of
	 * them, so the statement is prepared once and reused for every batch.
	 */
	protected int SQL_IN_BATCH_SIZE = 20;
	private String tablename = Index_Table_Name;

	// 每1024条向数据库更新一次
	protected static final int NUM_LOOP_MAX = 1024;

	// 根据词典id号获取nid号
        public Map<Integer, Collection<Integer>> getNidByDid(Collection<Integer> didSet) {
                // Takes the current connection and always closes it in the finally block, so
                // callers must not reuse it afterwards.
                IConn conn = getCurrentConn();
                Map<Integer, Collection<Integer>> nidSet = new HashMap<>();
                try {
                        // The map is replaced only when the inner call returns normally. A
                        // SQLException in any batch therefore yields the empty map created above,
                        // never a partial one.
                        nidSet = getNidByDid( didSet, conn);
                } catch (SQLException e) {
                        e.printStackTrace();
                } finally {
                        closeConnection(conn);
                }
                return nidSet;
        }

        /**
         * Groups dids into batches of SQL_IN_BATCH_SIZE, runs one query per batch, and collects
         * each did's nids into a set keyed by did. Dids with no rows get no key in the map.
         */
        public Map<Integer, Collection<Integer>> getNidByDid(Collection<Integer> didSet, IConn conn) throws SQLException {
                Map<Integer, Collection<Integer>> nidSet = new HashMap<Integer, Collection<Integer>>();
                // An empty collection returns an empty map with no statement prepared; without
                // this check the batch count below would still come out as 1.
                if (didSet.size() == 0) return nidSet;
                StringBuilder sql = new StringBuilder();
                // Builds "select distinct nid, did from <table> where did in (?, ?, ..., ?)" with
                // exactly SQL_IN_BATCH_SIZE placeholders: 19 with a trailing comma plus a closing
                // one.
                sql.append(new StringBuilder("select distinct nid, did from ").append(tablename)
                                .append(" where did in (").toString());
                for (int j = 0; j < SQL_IN_BATCH_SIZE - 1; j++) {
                        sql.append("?, ");
                }
                sql.append("?)");

                List<Integer> IDs = new ArrayList<Integer>(didSet);
                // Ceiling of size over batch size. 20 ids give (19 / 20) + 1 = 1 query, 21 ids
                // give (20 / 20) + 1 = 2, and 45 ids give 3.
                int times = (IDs.size() - 1) / SQL_IN_BATCH_SIZE + 1;
                int index = 0;
                PreparedStatement ps = null;
                ResultSet rs = null;
                try {
                        ps = conn.prepareStatement(sql.toString());
                        // The index keeps running across batches, so batch i binds ids i*20 to
                        // i*20+19. For 45 ids the third batch binds ids 40..44 to slots 1..5 and
                        // the negative values -6..-20 to slots 6..20.
                        for (int i = 0; i < times; i++) {
                                for (int j = 1; j <= SQL_IN_BATCH_SIZE; j++) {
                                        // 最后一批不足时用负数占位
                                        ps.setInt(j, index < IDs.size() ? IDs.get(index) : -j);
                                        index++;
                                }
                                rs = ps.executeQuery();
                                // Distinct rows may repeat a did with different nids, so a set per
                                // did is created on first sight and reused afterwards.
                                while (rs.next()) {
                                        int nid = rs.getInt(1);
                                        int did = rs.getInt(2);
                                        // 一个did可对应多个nid
                                        if (!nidSet.containsKey(did))
                                                nidSet.put(did, new HashSet<Integer>());
                                        nidSet.get(did).add(nid);
                                }
                                // Each batch's result set is closed before the next execution
                                // reuses the statement.
                                if (rs != null) {
                                        rs.close();
                                }
                        }
                        if (ps != null) {
                                ps.close();
                        }
                } finally {
                        if (ps != null) {
                                ps.close();
                        }
                }
                return nidSet;

        }

	/**
	 * Opens a dedicated Conn through try-with-resources. On SQLException it prints the trace and
	 * returns an empty set, so an empty result cannot tell "no rows" apart from "query failed".
	 */
	public Collection<Integer> getNidByDid(int did) {
		try(IConn conn = new Conn();) {
			return getNidByDid(did, conn);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return new HashSet<Integer>();
	}
	
	/**
	 * Returns the distinct nids stored for one did, as a set. The statement and result set are
	 * released in finally, and the connection remains open for the caller.
	 */
	public Collection<Integer> getNidByDid(int did, IConn conn) throws SQLException {
		Collection<Integer> result = new HashSet<Integer>();
		ResultSet rs = null;
		PreparedStatement ps = null;
		String sql = String.format("SELECT DISTINCT nid FROM %s WHERE did = ?", tablename);

		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, did);
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(rs.getInt(1));
			}
		} finally {
			closeConnection(rs, ps);
		}

		return result;
	}
	
        /**
         * Inserts a single pair on the current connection and closes both statement and
         * connection. It returns true only when the database reports a row added, so a duplicate
         * pair or any exception gives false.
         */
        public boolean addDictIndex(int uid, int did) {
                boolean flag = false;
                IConn conn = getCurrentConn();
                PreparedStatement ps = null;
                final String sql = new StringBuilder("insert ignore ").append(tablename).append("(nid, did) values (?, ?)")
                                .toString();
                try {
                        ps = conn.prepareStatement(sql);
                        ps.setInt(1, uid);
                        ps.setInt(2, did);
                        flag = ps.executeUpdate() > 0;
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        closeConnection(ps, conn);
                }
                return flag;
        }

        /**
         * Adds one row per did, all under the same nid. It returns the sum of the per-row update
         * counts, which excludes pairs that already existed. If an exception occurs, the sum so
         * far is returned.
         */
        public int addDictIndexs(int uid, Iterable<Integer> dids) {
                int result = 0;
                IConn conn = getCurrentConn();
                PreparedStatement ps = null;
                int count = 0;
                final String sql = new StringBuilder("insert ignore ").append(tablename).append("(nid, did) values (?, ?)")
                                .toString();
                try {
                        // Auto-commit is switched off so rows are grouped. The counter commits
                        // after every NUM_LOOP_MAX inserts and resets, and the commit after the
                        // loop covers the remainder: for 1500 dids, commits happen after row 1024
                        // and after row 1500.
                        conn.setAutoCommit(false);
                        ps = conn.prepareStatement(sql);
                        for (Integer did : dids) {
                                ps.setInt(1, uid);
                                ps.setInt(2, did);
                                result += ps.executeUpdate();
                                count++;
                                if (count >= NUM_LOOP_MAX) {
                                        conn.commit();
                                        count = 0;
                                }
                        }
                        conn.commit();
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        closeConnection(ps, conn);
                }
                return result;
        }

        /**
         * Single insert on the caller's connection; only the statement is closed, and any failure
         * is printed and reported as false.
         */
        public boolean addDictIndex(int uid, int did, IConn conn) {
                boolean flag = false;
                PreparedStatement ps = null;
                final String sql = new StringBuilder("insert ignore ").append(tablename).append("(nid, did) values (?, ?)")
                                .toString();
                try {
                        ps = conn.prepareStatement(sql);
                        ps.setInt(1, uid);
                        ps.setInt(2, did);
                        flag = ps.executeUpdate() > 0;
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        closeConnection(ps);
                }
                return flag;
        }

        /**
         * Like the bulk insert above but on the caller's connection. It neither changes
         * auto-commit nor commits after the loop, so rows beyond the last full group of
         * NUM_LOOP_MAX stay in the caller's transaction. SQLException propagates.
         */
        public int addDictIndexes(int uid, Iterable<Integer> dids, IConn conn) throws SQLException {
                int result = 0;
                PreparedStatement ps = null;
                int count = 0;
                final String sql = new StringBuilder("insert ignore ").append(tablename).append("(nid, did) values (?, ?)")
                                .toString();
                try {
                        ps = conn.prepareStatement(sql);
                        for (Integer did : dids) {
                                ps.setInt(1, uid);
                                ps.setInt(2, did);
                                result += ps.executeUpdate();
                                count++;
                                if (count >= NUM_LOOP_MAX) {
                                        conn.commit();
                                        count = 0;
                                }
                        }
                } finally {
                        closeConnection(ps);
                }
                return result;
        }

        /**
         * Deletes every row whose nid appears in the list, joining the ids into a literal IN
         * clause. For [4, 8], the loop adds "4," and then "8", giving "in (4,8)".
         */
        public boolean deleteByUID(List<Integer> uids) {
                boolean flag = false;
                StringBuilder subIDs = new StringBuilder();
                for(int i=0; i<uids.size(); i++) {
                        if(i==uids.size()-1) {
                                subIDs.append(uids.get(i));
                        }else {
                                subIDs.append(uids.get(i)+",");
                        }
                }
                // An empty list leaves the builder empty, so the method returns false before any
                // connection is taken.
                if(subIDs.toString().equals("")) return false;
                final String sql = new StringBuilder("delete from ").append(tablename).append(" where nid in (").append(subIDs.toString())
                                .append(")").toString();
                IConn conn = getCurrentConn();
                try {
                        // True when at least one row was removed; errors are printed and leave the
                        // result false.
                        flag = conn.executeUpdate(sql)>0;
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        closeConnection(conn);
                }
                return flag;
        }

        /**
         * Deletes all rows for one nid on the caller's connection and returns the affected row
         * count; exceptions propagate.
         */
        public int delete(int uid,IConn conn) throws SQLException {
                int result = -1;
                final String sql = new StringBuilder("delete from ").append(tablename).append(" where nid = ?").toString();
                                        PreparedStatement ps = conn.prepareStatement(sql);
                                        ps.setInt(1, uid);
                                        result = ps.executeUpdate();
                                        ps.close();
                return result;
        }

        /**
         * Deletes all rows for one did and returns the affected count, closing only the statement.
         */
        public int deleteByDid(int did, IConn conn) throws SQLException {
                int result = -1;
                PreparedStatement ps = null;
                final String sql = new StringBuilder("delete from ").append(tablename).append(" WHERE did=?")
                                .toString();
                ps = conn.prepareStatement(sql);
                ps.setInt(1, did);
                result = ps.executeUpdate();
                closeConnection(ps);
                return result;
        }

        /**
         * Wraps the check in its own Conn, closed automatically when the call returns.
         */
        public boolean checkIsExisted(int did) {
                try(IConn conn=new Conn()) {
                        return checkIsExisted(did, conn);
                }
        }

        /**
         * Asks the database for EXISTS over rows with this did. The single returned row holds 1
         * when any exists and 0 otherwise, and a failure is printed and treated as false.
         */
        public boolean checkIsExisted(int did, IConn conn) {
                boolean result = false;
                PreparedStatement ps = null;
                ResultSet rs = null;
                final String sql = new StringBuilder("SELECT EXISTS(SELECT * FROM ")
                                .append(tablename).append(" WHERE did=?)").toString();
                try {
                        ps = conn.prepareStatement(sql);
                        ps.setInt(1, did);
                        rs = ps.executeQuery();
                        while (rs.next() ) {
                                if(rs.getInt(1) == 1) {
                                        result = true;
                                }
                        }

                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        closeConnection(rs, ps);
                }
                return result;
        }

        /**
         * Always reports 0 as the maximum index number, whatever the table contains.
         */
        @Override
        public int getMaxIndex() {
                return 0;
        }
}
