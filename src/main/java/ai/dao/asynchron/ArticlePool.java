/*
 * Stores pooled articles in a table whose processed column holds each article's pool state, and
 * implements the storage hooks of StandardDBPool. The public lookups contains and getItem open
 * their own Conn from dbPool and retry through retryPool. The protected hooks run on a connection
 * the caller passes in and let SQLException escape. Batches are taken by locking rows and moving
 * them forward through a transition table, and undoTransition moves them back. An article is
 * addressed by its tid when that is positive; otherwise it is found by a full-text MATCH followed
 * by an exact string comparison.
 */
package ai.dao.asynchron;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.utils.StrUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ArticlePool extends StandardDBPool<PooledArticle> {
    /**
     * The table name is formatted straight into every SQL string, because identifiers cannot be
     * bound as statement parameters; only the constructor sets it.
     */
    private String tablename;

    public ArticlePool(int cacheSize) {
        this("ai_pool_article", cacheSize, 0, new ArticleLearnTransitionManager());
    }

    public ArticlePool(String tablename, int cacheSize, int defaultBaseLine, PoolStateTransitionManager transitions) {
        super(cacheSize, defaultBaseLine, transitions);
        this.tablename = tablename;
    }

    @Override
    public boolean contains(PooledArticle data) {
        // A natural-language full-text search only narrows the rows down by relevance, so each
        // candidate is still compared for an exact text match below.
        String sql = String.format("SELECT * FROM %s WHERE MATCH (article) AGAINST (? IN NATURAL LANGUAGE MODE)", tablename);
        PreparedStatement ps = null;
        ResultSet rs = null;
        int retry = 0;

        do {
            // Each attempt takes a fresh Conn; the finally block closes it and the statement even
            // when the method returns from inside the try.
            Conn conn = new Conn(dbPool);
            try {
                ps = conn.prepareStatement(sql);
                ps.setString(1, data.getArticle());
                rs = ps.executeQuery();

                while (rs.next()) {
                    if (rs.getString("article").equals(data.getArticle())) {
                        return true;
                    }
                }

                return false;
            } catch (SQLException e) {
                // When retryPool accepts the failure, continue re-enters the do-while with retry
                // already incremented. Otherwise the trace is printed, break leaves the loop and
                // the method returns false, so a database error looks the same as not found.
                if (retryPool(retry++, e.getMessage(), conn)) {
                    continue;
                } else {
                    e.printStackTrace();
                }
            } finally {
                BaseIndex.closeConnection(rs, ps);
                conn.close();
            }
            break;
        } while (true);
        return false;
    }

    @Override
    public boolean contains(PooledArticle data, Collection<? extends Integer> state) {
        // Works like the single-argument contains, but only rows whose processed state is in the
        // given set count; a HashSet removes duplicate states before they are joined into the IN
        // list.
        String sql = String.format("SELECT * FROM %s WHERE MATCH (article) AGAINST (? IN NATURAL LANGUAGE MODE) AND processed IN(%s)", tablename, StrUtil.joinSQLInStr(new HashSet<>(state)));
        PreparedStatement ps = null;
        ResultSet rs = null;
        int retry = 0;
        do {
            Conn conn = new Conn(dbPool);
            try {
                ps = conn.prepareStatement(sql);
                ps.setString(1, data.getArticle());
                rs = ps.executeQuery();

                while (rs.next()) {
                    if (rs.getString("article").equals(data.getArticle())) {
                        return true;
                    }
                }

                return false;

            } catch (SQLException e) {
                // Retry handling is the same as in the single-argument contains: a rejected retry
                // prints the trace, breaks and returns false.
                if (retryPool(retry++, e.getMessage(), conn) == false) {
                    e.printStackTrace();
                } else {
                    continue;
                }
            } finally {
                BaseIndex.closeConnection(rs, ps);
                conn.close();
            }
            break;
        } while (true);

        return false;
    }

    @Override
    protected Collection<PooledArticle> loadCacheAndLock(int amount, PoolStateTransitionManager manager, IConn conn) throws SQLException {
        // Fills the cache by locking up to amount rows whose state is in the manager's domain and
        // moving each one through the forward table.
        return takeByState(manager.getDomain(), manager.generateForwardTable(), amount, conn);
    }

    @Override
    protected int asState(PooledArticle item) {
        // An article's pool state is the value of its processed column.
        return item.getProcessed();
    }

    @Override
    public PooledArticle getItem(int id) {
        // tid is the row key, so only the first row is read. Null means there is no such row or an
        // SQL error was not retried.
        String sql = String.format("SELECT * FROM %s WHERE tid = ?", tablename);
        PreparedStatement ps = null;
        ResultSet rs = null;
        int retry = 0;

        do {
            Conn conn = new Conn(dbPool);
            try {
                ps = conn.prepareStatement(sql);
                ps.setInt(1, id);
                rs = ps.executeQuery();
                if (rs.next()) {
                    return resultSetToArticle(rs);
                }
                return null;
            } catch (SQLException e) {
                if (retryPool(retry++, e.getMessage(), conn)) {
                    continue;
                } else {
                    e.printStackTrace();
                }
            } finally {
                BaseIndex.closeConnection(rs, ps);
                conn.close();
            }
            break;
        } while (true);
        return null;
    }

    @Override
    protected void put(PooledArticle data, Integer state, IConn conn) throws SQLException {
        // The state argument, not data.getProcessed(), is what gets written to processed.
        String sql = String.format("INSERT INTO %s(article, source, processed, substitutable, priority) VALUES(?, ?, ?, ?, ?)", tablename);
        PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        ps.setString(1, data.getArticle());
        ps.setString(2, data.getSource());
        ps.setInt(3, state);
        ps.setDouble(4, data.getSubstitutable());
        ps.setInt(5, data.getPriority());
        ps.executeUpdate();
        // The generated key is written back into data, so later transitions and deletes can
        // address the row by tid instead of searching by text.
        ResultSet generatedKey = ps.getGeneratedKeys();
        if (generatedKey.next()) {
            data.setTid(generatedKey.getInt(1));
        }
        BaseIndex.closeConnection(generatedKey, ps);
    }

    @Override
    protected void undoTransition(Collection<PooledArticle> dataSet, PoolStateTransitionManager manager, IConn conn) throws SQLException {
        // Indexes the batch by tid; if two articles share a tid, the later one wins.
        Map<Integer, PooledArticle> tids = new HashMap<>();
        for (PooledArticle p : dataSet) {
            tids.put(p.getTid(), p);
        }

        // Locks only rows that are still in one of the manager's range states; rows that have
        // already moved elsewhere are left untouched.
        String sql = String.format("SELECT tid, processed FROM %s WHERE processed IN (%s) AND tid IN (%s) FOR UPDATE", tablename, StrUtil.joinSQLInStr(new ArrayList(manager.getRange())), StrUtil.joinSQLInStr(new ArrayList<>(tids.keySet())));
        PreparedStatement ps = conn.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        String updateSql = String.format("UPDATE %s SET processed = ?, substitutable = ? WHERE tid = ?", tablename);
        PreparedStatement updatePs = conn.prepareStatement(updateSql);
        while (rs.next()) {
            int tid = rs.getInt("tid");
            PooledArticle article = tids.get(tid);
            // Each row steps back from the state currently stored, not the one held in memory,
            // while substitutable is overwritten with the in-memory value.
            Integer transitionState = manager.reverseTransition(rs.getInt("processed"));
            updatePs.setInt(1, transitionState);
            updatePs.setDouble(2, article.getSubstitutable());
            updatePs.setInt(3, tid);
            updatePs.executeUpdate();
        }
        BaseIndex.closeConnection(rs, ps);
        BaseIndex.closeConnection(updatePs);
    }

    @Override
    protected void transition(Integer src, Integer target, IConn conn) throws SQLException {
        // Moves every row in state src to target, across the whole table.
        String sql = String.format("UPDATE %s SET processed = ? WHERE processed = ?", tablename);
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setInt(1, target);
        ps.setInt(2, src);
        ps.executeUpdate();
        BaseIndex.closeConnection(ps);
    }

    @Override
    protected void transition(PooledArticle article, Integer src, Integer target, IConn conn) throws SQLException {
        // A positive tid means the row was loaded or inserted through this pool. Otherwise the row
        // is found by exact text, and nothing happens when there is no match.
        if (article.getTid() > 0) {
            transitionById(article.getTid(), src, target, conn);
        } else {
            transitionByText(article.getArticle(), src, target, conn);
        }
    }

    @Override
    protected Collection<PooledArticle> takeByState(Collection<? extends Integer> states, Map<? extends Integer, ? extends Integer> transitionTable, int amount, IConn conn) throws SQLException {
        // Rows with the highest priority come first, then those with the highest substitutable;
        // FOR UPDATE locks the rows just read so that the state change below applies to them.
        String sql = String.format("SELECT * FROM %s WHERE processed IN (%s) ORDER BY priority DESC, substitutable DESC LIMIT ? FOR UPDATE", tablename, StrUtil.joinSQLInStr(new ArrayList<>(states)));
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setInt(1, amount);
        ResultSet rs = ps.executeQuery();
        String updateSql = String.format("UPDATE %s SET processed = ? WHERE tid = ?", tablename);
        PreparedStatement updatePs = conn.prepareStatement(updateSql);
        List<PooledArticle> result = new ArrayList<>();
        while (rs.next()) {
            PooledArticle article = resultSetToArticle(rs);
            // Example: states {0}, table {0→1} and amount 10 move up to ten rows from 0 to 1. The
            // returned articles keep the processed value read before the update. A state missing
            // from the table throws, and rows earlier in this loop have already been updated on
            // conn by then.
            Integer transitionState = transitionTable.get(article.getProcessed());
            if (transitionState == null) {
                throw new IllegalArgumentException("Incomplete transition table");
            }
            updatePs.setInt(1, transitionState);
            updatePs.setInt(2, article.getTid());
            updatePs.executeUpdate();
            result.add(article);
        }
        BaseIndex.closeConnection(rs, ps);
        BaseIndex.closeConnection(updatePs);
        return result;

    }

    @Override
    protected Collection<PooledArticle> takeByState(Collection<? extends Integer> states, int amount, IConn conn) throws SQLException {
        // Read-only variant with the same ordering and limit, but without a lock or a state
        // change.
        String sql = String.format("SELECT * FROM %s WHERE processed IN (%s) ORDER BY priority DESC, substitutable DESC LIMIT ?", tablename, StrUtil.joinSQLInStr(new ArrayList<>(states)));
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setInt(1, amount);
        ResultSet rs = ps.executeQuery();
        List<PooledArticle> result = new ArrayList<>();
        while (rs.next()) {
            PooledArticle article = resultSetToArticle(rs);
            result.add(article);
        }
        BaseIndex.closeConnection(rs, ps);
        return result;
    }

    @Override
    protected void delete(PooledArticle item, IConn conn) throws SQLException {
        // Deletes by tid when it is known; otherwise it looks the row up by exact text and does
        // nothing when no row matches.
        if (item.getTid() > 0) {
            deleteById(item.getTid(), conn);
        } else {
            int tid = findArticleByText(conn, item.getArticle());
            if (tid > 0) {
                deleteById(tid, conn);
            }
        }
    }

    private PooledArticle resultSetToArticle(ResultSet rs) throws SQLException {
        String text = rs.getString("article");
        int id = rs.getInt("tid");
        double substitutable = rs.getDouble("substitutable");
        int processed = rs.getInt("processed");
        int priority = rs.getInt("priority");
        String source = rs.getString("source");

        // The constructor takes its arguments in the order text, tid, source, processed,
        // substitutable, priority.
        return new PooledArticle(text, id, source, processed, substitutable, priority);
    }

    private void transitionById(int id, int src, int target, IConn conn) throws SQLException {
        // The processed = ? guard turns the update into a no-op when the row is no longer in state
        // src.
        String sql = String.format("UPDATE %s SET processed = ? WHERE processed = ? AND tid = ?", tablename);
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setInt(1, target);
        ps.setInt(2, src);
        ps.setInt(3, id);
        ps.executeUpdate();
        BaseIndex.closeConnection(ps);
    }

    private void transitionByText(String text, int src, int target, IConn conn) throws SQLException {
        int tid = findArticleByText(conn, text);
        if (tid > 0) {
            transitionById(tid, src, target, conn);
        }
    }

    private int findArticleByText(IConn conn, String text) throws SQLException {
        String sql = String.format("SELECT * FROM %s WHERE MATCH (article) AGAINST (? IN NATURAL LANGUAGE MODE)", tablename);
        PreparedStatement ps = null;
        ResultSet rs = null;
        ps = conn.prepareStatement(sql);
        ps.setString(1, text);
        rs = ps.executeQuery();
        // A value of -1 means no exact match was found; callers only act on a positive tid.
        int tid = -1;
        // The loop stops at the first exact match, so when several rows hold the same text only
        // one tid is returned.
        while (rs.next()) {
            if (rs.getString("article").equals(text)) {
                tid = rs.getInt("tid");
                break;
            }
        }
        ps.close();
        return tid;
    }

    private void deleteById(int id, IConn conn) throws SQLException {
        String sql = String.format("DELETE FROM %s WHERE tid = ?", tablename);
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setInt(1, id);
        ps.executeUpdate();
        BaseIndex.closeConnection(ps);
    }

}
