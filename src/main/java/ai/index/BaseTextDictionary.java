/*
 * Maps words to integer ids and back for one dictionary table. A SubDictInfo supplies the table
 * name, sub id and group, and the constructor is given the id and word column names. Lookups check
 * one of two in-memory caches first and fall back to a parameterized SQL query, recording both
 * hits and misses so a repeat lookup skips the database. Methods without a connection argument
 * open their own Conn and close it, while methods taking an IConn use the caller's connection and
 * leave it open. Inserting a word clears its cache entries, so an earlier recorded miss is not
 * served afterwards.
 */
package ai.index;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.subindex.SubDictInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Data structure representing the dictionary of a text index
 * Views each string as a word and finds a id for each word
 * <p>
 */
public class BaseTextDictionary implements AiTextDictionary {

    /**
     * id，note: SQL要与此保持一致
     */
    private String idCol;
    /**
     * 词条，note: SQL要与此保持一致
     */
    private String wordCol;
    /**
     * Word to id cache; a value of -1 records that the word was looked up and not found. Because
     * the map is weak, entries can vanish once their key is no longer strongly referenced, so a
     * missing entry only means the table must be asked.
     */
    private Map<String, Integer> wordUIDCache;
    /**
     * Id to word cache; an empty string records an id that has no row, and getWord turns it back
     * into null.
     */
    private Map<Integer, String> uidWordCache;
    /**
     * Supplies the table name used in every query, plus the sub id, group and the sub dictionary
     * stored in each DictEntry built here.
     */
    private SubDictInfo subDict;

    public BaseTextDictionary(SubDictInfo subDict, String idColName, String wordColName) {
        this.idCol = idColName;
        this.wordCol = wordColName;
        // Both caches are synchronized maps, so each single get, put or remove is synchronized on
        // its own when one instance is shared between threads.
        this.wordUIDCache = Collections.synchronizedMap(new WeakHashMap<String, Integer>());
        this.uidWordCache = Collections.synchronizedMap(new WeakHashMap<Integer, String>());
        this.subDict = subDict;
    }

    /**
     * Returns the id of the sub dictionary.
     *
     * @return sub dictionary id
     */
    public int getSubID() {
        return subDict.getSubid();
    }
    
    @Override
    public int getSubGroup() {
        return subDict.getDictGroup();
    }

    /**
     * Reverse lookup with random access from category id to word.
     *
     * @param did
     * @return word or null
     */
    public String getWord(int did) {
        // Table and column names are formatted into the SQL text, while the id itself is bound as
        // the statement parameter.
        String sql = "SELECT %s FROM %s WHERE %s = ?";
        sql = String.format(sql, wordCol, subDict.getTablename(), idCol);
        //从缓存中取
        String word = uidWordCache.get(did);
        // A cached empty string means an earlier lookup found no row, so null is returned without
        // a query.
        if (word != null) {
            return word.equals("") ? null : word;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        // The connection is closed by try-with-resources; the statement and result set are handed
        // to BaseIndex.closeConnection in the finally block.
        try (IConn conn = new Conn()) {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, did);
            rs = ps.executeQuery();
            if (rs.next()) {
                String result = rs.getString(1);
                uidWordCache.put(did, result);
                return result;
            } else {
                // Records the miss so the next call for this id returns null from the cache.
                uidWordCache.put(did, "");
                return null;
            }
        } catch (SQLException e) {
            // A database error is reported as null, the same as a missing id, and nothing is
            // cached, so the next call runs the query again.
            e.printStackTrace();
            return null;
        } finally {
            BaseIndex.closeConnection(rs, ps);
        }
    }

    /**
     * Returns the index of a given category string
     *
     * @param word
     * @return id of the word, or -1 if it does not exist
     */
    public int getId(String word) {
        // -1 is both the not-found result and what a failed query returns.
        int did = -1;
        String sql = "SELECT %s FROM %s WHERE %s = ?";
        sql = String.format(sql, idCol, subDict.getTablename(), wordCol);
        //从缓存中取
        Integer uid = wordUIDCache.get(word);
        // A cached -1 is returned as is, so a recorded miss also skips the query.
        if (uid != null) {
            return uid;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try (IConn conn = new Conn()) {
            ps = conn.prepareStatement(sql);
            ps.setString(1, word);
            rs = ps.executeQuery();
            if (rs.next()) {
                uid = rs.getInt(1);
                wordUIDCache.put(word, uid);
                return uid;
            } else {
                // Caches -1 so later calls for an unknown word answer from memory until putWord
                // removes the entry.
                wordUIDCache.put(word, did);
            }
        } catch (SQLException e) {
            // After an error the method falls through to return -1 without caching anything.
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps);
        }
        return did;
    }

    /**
     * Returns the word and the structure of the sub dict the id belongs to,
     * or null if the word does not exist.
     *
     * @param word
     * @return entry
     *
     * @category api
     */
    public DictEntry<String> getEntry(String word) {
        // Goes through getId, so the cache and the -1 miss rule apply; the entry pairs the word
        // with its table id.
        int id = getId(word);
        if (id == -1) {
            return null;
        }

        return new DictEntry<String>(word, id, subDict);
    }

    /**
     * Returns the word structure for a given ID, i.e. the word and the sub dict
     * structre ID belongs to.
     *
     * @param id
     * @return entry or null
     *
     * @category api
     */
    public DictEntry<String> getEntry(int id) {
        // A null word covers both an unknown id and a query error.
        String word = getWord(id);

        if (word == null) {
            return null;
        }

        return new DictEntry<String>(word, id, subDict);
    }

    /**
     * Looks up the id of a word on the given connection, using the cache first.
     */
    public int getId(String word, IConn conn) {
        // Same lookup as getId(String) but on the caller's connection, which stays open; only the
        // statement and result set are closed here.
        int did = -1;
        String sql = "SELECT %s FROM %s WHERE %s = ?";
        sql = String.format(sql, idCol, subDict.getTablename(), wordCol);
        //先从缓存中去
        Integer uid = wordUIDCache.get(word);
        if (uid != null) {
            return uid;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, word);
            rs = ps.executeQuery();
            if (rs.next()) {
                uid = rs.getInt(1);
                wordUIDCache.put(word, uid);
                return uid;
            } else {
                // Caches the miss as -1 just as the connectionless lookup does, so both variants
                // share one cache.
                wordUIDCache.put(word, did);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps);
        }
        return did;
    }

    /**
     * 添加词条
     */
    public int putWord(String word) {
        // Runs putWord(word, conn) on a connection of its own; an SQLException is printed and
        // yields -1.
        int dictTableIdx = -1;
        try (IConn conn = new Conn()) {
            dictTableIdx = putWord(word, conn);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return dictTableIdx;
    }

    public int putWord(String word, IConn conn) throws SQLException {
        // 已有的词：LAST_INSERT_ID(id) 使生成的键为该词的id
        String sql = "INSERT INTO %s(%s) VALUES(?) ON DUPLICATE KEY UPDATE %s=LAST_INSERT_ID(%s)";
        sql = String.format(sql, subDict.getTablename(), wordCol, idCol, idCol);
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Stays -1 if no generated key row comes back; SQLExceptions are not caught here and pass
        // to the caller, who owns the connection.
        int id = -1;
        try {
            // RETURN_GENERATED_KEYS makes the id readable through getGeneratedKeys, both for a new
            // row and for an existing word whose id was set through LAST_INSERT_ID.
            ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, word);
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            if (rs.next()) {
                // Both cache entries are dropped so a recorded miss (-1 or an empty string) for
                // this word or id is not returned after the insert; the next lookup reads the row
                // again.
                wordUIDCache.remove(word);
                uidWordCache.remove(rs.getInt(1));
                id = rs.getInt(1);
            }
        } finally {
            BaseIndex.closeConnection(rs, ps);
        }
        return id;
    }

    public int deleteWord(String word, IConn conn) throws SQLException {
        // Returns executeUpdate's row count, which is 0 when the word is not present; the word and
        // id caches are not changed by this method.
        String sql = "delete from %s WHERE %s = ?";
        sql = String.format(sql, subDict.getTablename(), wordCol);
        int result = -1;
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, word);
            result = ps.executeUpdate();
        } finally {
            BaseIndex.closeConnection(ps);
        }
        return result;
    }

    @Override
    public Map<Integer, String> asIdWordMap() {
        // Reads every row of the table and picks the two columns by name, so the table may carry
        // other columns as well.
        String sql = new StringBuilder("SELECT * FROM ").append(subDict.getTablename()).toString();
        Map<Integer, String> result = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try (IConn conn = new Conn()) {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            // Each row becomes one entry; on an SQLException the rows read so far are returned.
            while (rs.next()) {
                result.put(rs.getInt(idCol), rs.getString(wordCol));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps);
        }

        return result;
    }

    @Override
    public Map<String, Integer> asWordIdMap() {
        String sql = new StringBuilder("SELECT * FROM ").append(subDict.getTablename()).toString();
        Map<String, Integer> result = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try (IConn conn = new Conn()) {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                result.put(rs.getString(wordCol), rs.getInt(idCol));
            }
        } catch (SQLException e) {
            // As in asIdWordMap, an error leaves the partly filled map as the result.
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps);
        }
        return result;
    }

    @Override
    public Map<String, Integer> batchDictIDLookup(Collection<String> input) {
        // An empty input returns a new empty map without touching the cache or the database.
        if (input.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, Integer> result = new HashMap<>();
        // The set drops duplicate input words, so each distinct word is bound to the query once.
        Set<String> words = new HashSet<>();
        // Words with no cache entry go to the query set, cached -1 misses are left out of the
        // result, and cached ids go straight into it. Example: with a→5 and b→-1 cached, input [a,
        // b, c] starts the result as {a=5} and queries only c.
        for (String i : input) {
            Integer uid = wordUIDCache.get(i);
            if (uid == null) {
                words.add(i);
                continue;
            }
            if (uid == -1) {
                continue;
            }
            result.put(i, uid);
        }
        if (!words.isEmpty()) {
            PreparedStatement ps = null;
            ResultSet rs = null;
            // one placeholder per word, the words are bound as parameters
            StringBuilder placeholders = new StringBuilder();
            // One placeholder per distinct word, e.g. three words give ?,?,? in the IN list,
            // matching the parameters bound below in the set's iteration order.
            for (int k = 0; k < words.size(); k++) {
                placeholders.append(k == 0 ? "?" : ",?");
            }
            String sql = String.format("SELECT * FROM %s WHERE %s IN (%s)", subDict.getTablename(), wordCol, placeholders);
            try (IConn conn = new Conn()) {
                ps = conn.prepareStatement(sql);
                int index = 1;
                for (String w : words) {
                    ps.setString(index++, w);
                }
                rs = ps.executeQuery();
                // Only words found in the table enter the result; a word the query does not return
                // gets no entry and no cached -1, so it is queried again next time.
                while (rs.next()) {
                    String word = rs.getString(wordCol);
                    int id = rs.getInt(idCol);
                    result.put(word, id);
                }
            } catch (SQLException e) {
                // After an error the result holds the cached hits plus any rows read before the
                // failure.
                e.printStackTrace();
            } finally {
                BaseIndex.closeConnection(rs, ps);
            }
            // Caches every id in the result, putting the already cached ones back as well.
            wordUIDCache.putAll(result);
        }
        return result;
    }


    public boolean wordExists(String word, IConn conn ) throws SQLException {
        // EXISTS yields 1 or 0 in a single row; this check queries the table on each call and does
        // not use the caches.
        String sql = "SELECT EXISTS(SELECT * FROM %s WHERE %s = ? limit 1);";
        sql = String.format(sql, subDict.getTablename(), wordCol);
        boolean flag = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, word);
            rs = ps.executeQuery();
            if (rs.next()) {
                flag = rs.getInt(1) > 0 ? true : false;
            }
        } finally {
            BaseIndex.closeConnection(rs, ps);
        }
        return flag;
    }

    @Override
    public DictEntry<String> getEntry(String word, IConn conn) throws SQLException {
        // Uses the caller's connection for the id lookup, and a -1 id becomes null.
        int id = getId(word, conn);
        if (id == -1) {
            return null;
        }
        return new DictEntry<>(word, id, subDict);
    }
}
