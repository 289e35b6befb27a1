/*
 * Reads and writes structure entries in the ai_dict_struct table: a structure encoding, node and
 * edge id lists, full text, bracket id and symbol. Lookups go by id, by structure encoding (one of
 * three search strategies fixed at class load), or by nodes, edges or plain text, where a
 * full-text MATCH narrows the rows and Java-side containment checks filter them. findByNodes keeps
 * three static caches that all instances share, and every write method clears them. save decides
 * whether an entry updates a row, reuses an existing covering row, or is inserted. The public save
 * overloads run that decision inside one transaction per call.
 */
package ai.index;

import ai.core.AiGlobalCore;
import ai.core.hook.Hookable;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.subindex.impl.SubDict;
import ai.index.unindex.impl.StructureDictEntry;
import ai.index.unindex.impl.UniDict;
import ai.utils.StrUtil;
import ai.utils.StringUtils;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Every field is static, so all instances share the debug flags and the node caches.
 */
public class StructureDict extends Hookable {
    /**
     * These flags are set once by the static block below and are never changed afterwards.
     */
    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;
    private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;
    private static int _DEBUG_COUNT = 0;

    static {
        // The checks cascade, so a higher level also turns on every lower flag. For example, level
        // 3 sets _DEBUG_3, _DEBUG_2 and _DEBUG_1 and leaves 4 and 5 false.
        if (AiGlobalCore._DEBUG_LEVEL >= 5)
            _DEBUG_5 = true;
        if (AiGlobalCore._DEBUG_LEVEL >= 4)
            _DEBUG_4 = true;
        if (AiGlobalCore._DEBUG_LEVEL >= 3)
            _DEBUG_3 = true;
        if (AiGlobalCore._DEBUG_LEVEL >= 2)
            _DEBUG_2 = true;
        if (AiGlobalCore._DEBUG_LEVEL >= 1)
            _DEBUG_1 = true;
    }

    private static final String TABLE_NAME = "ai_dict_struct";

    /**
     * This is only the initial capacity passed to each ConcurrentHashMap. Nothing here limits how
     * large the caches can grow; clearCaches is their only removal.
     */
    private static final int _CACHE_SIZE = 40960;
    /**
     * Read once at class load, so findByStructEncoding keeps the same search strategy for the life
     * of the process.
     */
    private static final int _APPROACH_FTS = AiGlobalCore.DB_FTS_DEFAULT;

    /**
     * Maps a stored node set to every entry whose node list equals it. Every row returned by
     * findByNodes' database query is added here, including rows that did not cover that request.
     */
    private static Map<Collection<Integer>, Collection<StructureDictEntry>> structCache = new ConcurrentHashMap<>(_CACHE_SIZE);
    /**
     * Maps a requested node set to the stored node sets found to contain all of its ids.
     * findByCache turns these into entries through structCache.
     */
    private static Map<Collection<Integer>, LinkedHashSet<Collection<Integer>>> cslinkCache = new ConcurrentHashMap<>(_CACHE_SIZE);
    /**
     * Maps a requested node set to whether any stored node set contains it: true if one was found,
     * false if none. A missing key means the set has not been resolved yet.
     */
    private static Map<Collection<Integer>, Boolean> unlinkCache = new ConcurrentHashMap<>(_CACHE_SIZE);

    /** 写入后丢弃按节点查询的缓存 */
    private static void clearCaches() {
        structCache.clear();
        cslinkCache.clear();
        unlinkCache.clear();
    }

    /**
     * Returns the local id inside this table when the global dictionary id belongs to it, and -1
     * otherwise. Any exception is printed and also yields -1.
     */
    public int isInstance(int did) {
        int result = -1;

        try (IConn conn = new Conn()) {
            int[] subDid = UniDict.getSubID(did, conn);

            int subId = SubDict.getDictIdByTable(TABLE_NAME, conn);

            // getSubID yields the owning sub-dictionary id at index 0 and the id within it at
            // index 1. Only a match with this table's sub-dictionary id returns index 1.
            if (subDid[0] == subId) {
                result = subDid[1];
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Runs save(entry, conn) with auto-commit off and commits once. An SQLException is rethrown
     * wrapped in an IOException, and nothing is committed in that case.
     */
    public int save(StructureDictEntry entry) throws IOException {
        try (IConn conn = new Conn()) {
            conn.setAutoCommit(false);
            int result = save(entry, conn);
            conn.commit();
            return result;
        }
        catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * All entries are saved in one transaction. The result is a set, so entries that resolve to
     * the same id count once. For example, two entries that both reuse covering row 7 give {7}.
     */
    public Collection<Integer> save(Collection<StructureDictEntry> entries) throws IOException {
        Set<Integer> result = new HashSet<>();
        try (IConn conn = new Conn()) {
            conn.setAutoCommit(false);
            for (StructureDictEntry entry : entries) {
                int resultId = save(entry, conn);
                result.add(resultId);
            }
            conn.commit();
        }
        catch (SQLException e) {
            throw new IOException(e);
        }

        return result;
    }

    /**
     * Returns null both when no row has this id and when the query fails; the failure is only
     * printed.
     */
    public StructureDictEntry find(int id) {
        final String sql = String.format("SELECT * FROM %s WHERE id = ?", TABLE_NAME);

        PreparedStatement ps = null;
        ResultSet rs = null;
        IConn conn = new Conn();
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, id);
            rs = ps.executeQuery();

            if (rs.next()) {
                return asObject(rs);
            }

        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            BaseIndex.closeConnection(rs, ps, conn);
        }

        return null;
    }

    public Collection<StructureDictEntry> find(Collection<Integer> ids) {
        // The %% survives the first format as %s, which the next line fills with the joined id
        // list.
        final String sql = String.format("SELECT * FROM %s WHERE id IN(%%s)", TABLE_NAME);
        // Ids are de-duplicated first. The result follows database order rather than input order,
        // and ids with no row are simply absent.
        final String _sql = String.format(sql, StrUtil.joinSQLInStr(new HashSet<>(ids)));
        List<StructureDictEntry> result = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        IConn conn = new Conn();

        try {
            ps = conn.prepareStatement(_sql);
            rs = ps.executeQuery();

            while (rs.next()) {
                StructureDictEntry entry = asObject(rs);
                result.add(entry);
            }

        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            BaseIndex.closeConnection(rs, ps, conn);
        }

        return result;
    }

    /**
     * Loads the whole table into memory. On a query error the rows read so far are returned.
     */
    public Collection<StructureDictEntry> findAll() {
        final String sql = String.format("SELECT * FROM %s", TABLE_NAME);
        List<StructureDictEntry> result = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        IConn conn = new Conn();

        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();

            while (rs.next()) {
                StructureDictEntry entry = asObject(rs);
                result.add(entry);
            }

        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            BaseIndex.closeConnection(rs, ps, conn);
        }

        return result;
    }

    /**
     * Returns entries keyed by their decoded structure encoding. If the chosen strategy throws,
     * the LIKE search is retried on the same connection. If that also throws, the initial empty
     * map is returned.
     */
    public Map<String, StructureDictEntry> findByStructEncoding(String encoding) {
        Map<String, StructureDictEntry> result = new HashMap<>();

        IConn conn = new Conn();

        try {
            // The NORMAL and NGRAM constants pick the full-text variants. Any other configured
            // value uses the LIKE-only search.
            switch (_APPROACH_FTS) {
                case  AiGlobalCore.DB_FTS_NORMAL  :
                    result = findStructEncodingFTS(encoding, conn);
                    break;
                case  AiGlobalCore.DB_FTS_NGRAM  :
                    result = findStructEncodingNGram(encoding, conn);
                    break;
                default  :
                    result = findStructEncodingLikely(encoding, conn);
            }
        }
        catch (SQLException e) {
            // This retry also runs when the LIKE strategy itself was the one that failed, so that
            // query is simply repeated.
            try {
                if (_DEBUG_1) {
                    System.out.println("FTS cache exceeded, transferring to LIKE % search...");
                }
                result = findStructEncodingLikely(encoding, conn);
            }
            catch (SQLException se) {
                se.printStackTrace();
            }
        }
        finally {
            conn.close();
        }

        return result;
    }

    public Map<String, StructureDictEntry> findStructEncodingFTS(String encoding, IConn conn) throws SQLException {
        return findStructEncodingFTS(encoding, conn, -1);
    }

    /**
     * The full-text subquery narrows the candidate ids, and the outer LIKE keeps only rows whose
     * encoding fits the LIKE pattern. The encoding is escaped before both parameters are built
     * from it.
     */
    public Map<String, StructureDictEntry> findStructEncodingFTS(String encoding, IConn conn, int limit) throws SQLException {
        encoding = StringUtils.escapeFTS(encoding);
        Map<String, StructureDictEntry> result = new HashMap<>();
        ResultSet rs = null;

        String templateSql1 = "SELECT * FROM " + TABLE_NAME + " WHERE id IN " +
                "(SELECT id FROM " + TABLE_NAME + " WHERE MATCH(struct_encoding) AGAINST(? IN BOOLEAN MODE)) " +
                "AND struct_encoding LIKE ?";

        String templateSql2 = "SELECT * FROM " + TABLE_NAME + " WHERE id IN " +
                "(SELECT id FROM " + TABLE_NAME + " WHERE MATCH(struct_encoding) AGAINST(? IN BOOLEAN MODE) " +
                "LIMIT " + limit + ")" + " AND struct_encoding LIKE ?";

        String templateSql = templateSql1;

        // Only a positive limit caps the subquery. Both -1 and 0 run it without LIMIT. The limit
        // is an int, so concatenating it adds only digits and a sign.
        if (limit > 0) {
            templateSql = templateSql2;
        }

        PreparedStatement ps = conn.prepareStatement(templateSql);

        // Both parameters come from the same encoded value, shaped by regularly for the
        // boolean-mode match and by likely for the LIKE pattern.
        ps.setString(1, regularly(encode(encoding)));
        ps.setString(2, likely(encode(encoding)));

        rs = ps.executeQuery();

        while (rs.next()) {
            StructureDictEntry entry = asObject(rs);
            // Keys come from the decoded column, so rows sharing an encoding collapse and the last
            // one read wins.
            result.put(entry.getStructEncoding(), entry);
        }

        BaseIndex.closeConnection(rs, ps);

        return result;
    }

    /**
     * Relies on the boolean-mode full-text match alone. Unlike the FTS variant, no LIKE filter
     * follows, so every matched row is kept.
     */
    public Map<String, StructureDictEntry> findStructEncodingNGram(String encoding, IConn conn) throws SQLException {
        Map<String, StructureDictEntry> result = new HashMap<>();
        ResultSet rs = matchStringField("struct_encoding", encode(encoding), conn);

        while (rs.next()) {
            StructureDictEntry entry = asObject(rs);
            result.put(entry.getStructEncoding(), entry);
        }

        BaseIndex.closeConnection(rs);

        return result;
    }

    /**
     * A LIKE-only scan with no full-text index involved. This is why save can use it to see rows
     * written earlier in the same uncommitted transaction.
     */
    public Map<String, StructureDictEntry> findStructEncodingLikely(String encoding, IConn conn) throws SQLException {
        Map<String, StructureDictEntry> result = new HashMap<>();
        ResultSet rs = null;

        String templateSql = "SELECT * FROM " + TABLE_NAME + " WHERE struct_encoding LIKE ?";

        PreparedStatement ps = conn.prepareStatement(templateSql);

        ps.setString(1, likely(encode(encoding)));

        rs = ps.executeQuery();

        while (rs.next()) {
            StructureDictEntry entry = asObject(rs);
            result.put(entry.getStructEncoding(), entry);
        }

        BaseIndex.closeConnection(rs, ps);

        return result;
    }

    /**
     * Rebuilds a result from the caches alone: each node set linked to uids maps to its
     * structCache entries. An unlinked request gives an empty map.
     */
    @SuppressWarnings({"Duplicates"})
    private Map<Collection<Integer>, Collection<StructureDictEntry>> findByCache(Collection<Integer> uids) {
        Map<Collection<Integer>, Collection<StructureDictEntry>> result = new HashMap<>();
        LinkedHashSet<Collection<Integer>> cached = cslinkCache.get(uids);
        if (cached != null) {
            for (Collection<Integer> nodes : cached) {
                result.put(nodes, structCache.get(nodes));
            }


            if (_DEBUG_1) {
                System.out.println("[DEBUG-5] cslinkCache matched # " + cslinkCache.size() + " : " + uids);
            }

            return result;
        }

        return result;
    }

    /**
     * Returns, for each stored node set containing every id in uids, the entries with that node
     * set. It tries, in order: an exact cache answer, derivation from cached subsets of uids, a
     * scan of structCache, and only when no cached subset exists at all, a database query.
     */
    public Map<Collection<Integer>, Collection<StructureDictEntry>> findByNodes(Collection<Integer> uids) {
        Map<Collection<Integer>, Collection<StructureDictEntry>> result = new HashMap<>();

        boolean hited = false;

        HashSet<Collection<Integer>> candidates = new HashSet<>();

        // A false flag returns the empty map at once, so a request already known to have no
        // covering node set never reaches the database.
        Boolean linked = unlinkCache.get(uids);

        if (linked != null) {

            if (_DEBUG_5) {
                System.out.println("[DEBUG-5] unlinkCache matched # " + unlinkCache.size() + " : " + uids);
            }

            if (linked) {
                result = findByCache(uids);
            }

            return result;
        }
        else {
            if (_DEBUG_5) {
                System.out.println("[DEBUG-5] unlinkCache unmatched # " + unlinkCache.size() + " : " + uids);
            }
        }

        // cached node sets that the requested nodes contain: what contains the request also contains them
        for (Collection<Integer> candidate : unlinkCache.keySet()) {
            // Comparing sizes first is a cheap filter; containsAll then confirms the candidate is
            // a subset of uids.
            if (candidate.size() <= uids.size() && uids.containsAll(candidate)) {
                candidates.add(candidate);
            }
        }

        if (candidates != null && candidates.size() > 0) {
            if (_DEBUG_5) {
                System.out.println("[DEBUG-5] unlinkCache contained # " + unlinkCache.size() + " : " + uids);
            }

            for (Collection<Integer> candidate : candidates) {
                // Candidates flagged false are skipped; only candidates with known covering sets
                // feed the derivation below.
                if (!unlinkCache.get(candidate))
                    continue;

                hited = true;

                if (!cslinkCache.containsKey(uids))
                    cslinkCache.put(uids, new LinkedHashSet<>());

                // Any set containing uids also contains the smaller candidate, so it must be among
                // the candidate's links. This keeps the links that cover all of uids. For example,
                // candidate {2,5} linked to {2,5,9} and {2,5,7} gives uids {2,5,9} only the first.
                for (Collection<Integer> nodes : cslinkCache.get(candidate))
                    if (nodes.containsAll(uids))
                        cslinkCache.get(uids).add(nodes);
            }

            // At least one true candidate was seen, so uids is flagged linked and answered from
            // the links just built.
            if (hited) {
                unlinkCache.put(uids, true);
                result = findByCache(uids);
                return result;
            }

            // Reached when every candidate was flagged false. Covering sets are looked for only
            // among rows already in structCache; the database is not queried on this path.
            for (Map.Entry<Collection<Integer>, Collection<StructureDictEntry>> entry : structCache.entrySet()) {
                Collection<Integer> nodes = entry.getKey();
                if (nodes.size() >= uids.size() && nodes.containsAll(uids)) {


                    if (_DEBUG_5) {
                        System.out.println("[DEBUG-5] structCache matched # " + structCache.size() + " : " + uids);
                    }

                    if (!cslinkCache.containsKey(uids))
                        cslinkCache.put(uids, new LinkedHashSet<>());


                    cslinkCache.get(uids).add(nodes);

                    result.put(nodes, entry.getValue());
                }
            }

            // An empty scan flags uids false, so the next identical request returns empty from the
            // first check.
            if (result == null || result.size() <= 0) {
                unlinkCache.put(uids, false);
            }
            else {
                unlinkCache.put(uids, true);
            }

            return result;
        }
        else {
            // Reached only when no cached set is a subset of uids, so nothing cached can help and
            // the table is queried.
            try (IConn conn = new Conn()) {
                // sparsed is true, so the ids are sent without + prefixes and the full-text match
                // alone does not require every id. The containsAll check below applies that
                // requirement.
                ResultSet rs = matchIntegerEncodings("node_encoding", uids, true, conn);

                if (_DEBUG_5) {
                    System.out.println("[DEBUG-5] Result cursor : " + _DEBUG_COUNT++);
                }

                while (rs.next()) {
                    StructureDictEntry entry = asObject(rs);

                    // Every returned row is cached, covering or not, which lets later requests
                    // resolve through the structCache scan without a query.
                    if (!structCache.containsKey(entry.getNodes())) {
                        structCache.put(entry.getNodes(), new HashSet<>());
                    }

                    structCache.get(entry.getNodes()).add(entry);

                    if (_DEBUG_5) {
                        System.out.println("[DEBUG-5]  structCache sized # " + structCache.size() + " : " + structCache.get(entry.getNodes()).size() );
                    }

                    // For example, with uids {2,5}, a row with nodes {2,5,9} is kept and one with
                    // {2,8} is only cached.
                    if (entry.getNodes().containsAll(uids)) {

                        if (!result.containsKey(entry.getNodes())) {
                            result.put(entry.getNodes(), new HashSet<>());
                        }

                        result.get(entry.getNodes()).add(entry);
                    }
                }

                rs.close();

                // The links recorded here are exactly the result's keys, so a repeat of this
                // request rebuilds the same map through findByCache.
                if (result != null && result.size() > 0) {
                    unlinkCache.put(uids, true);

                    for (Collection<Integer> nodes : result.keySet()) {
                        if (!cslinkCache.containsKey(uids))
                            cslinkCache.put(uids, new LinkedHashSet<>());
                        cslinkCache.get(uids).add(nodes);
                    }
                }
                else {
                    unlinkCache.put(uids, false);
                }
            }
            catch (SQLException e) {
                // On failure, rows collected so far are returned, and uids gets no flag, so the
                // next call queries again.
                e.printStackTrace();
            }


            return result;
        }
    }

    /**
     * Keeps rows whose edge list contains every requested id, keyed by that edge list. Two rows
     * with the same edge list collapse, and the last one read wins.
     */
    public Map<Collection<Integer>, StructureDictEntry> findByEdges(Collection<Integer> uids) {

        Map<Collection<Integer>, StructureDictEntry> result = new HashMap<>();

        try (IConn conn = new Conn()) {
            ResultSet rs = matchIntegerEncodings("edge_encoding", uids, true, conn);

            while (rs.next()) {
                StructureDictEntry entry = asObject(rs);
                if (entry.getEdges().containsAll(uids)) {
                    result.put(entry.getEdges(), entry);
                }
                else {
                    continue;
                }
            }
            rs.close();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Groups the rows matched by the boolean full-text search on full_text by their full text. The
     * search string is escaped inside matchStringField.
     */
    public Map<String, Collection<StructureDictEntry>> findByPlainText(String plainText) {

        Map<String, Collection<StructureDictEntry>> result = new HashMap<>();

        try (IConn conn = new Conn()) {
            ResultSet rs = matchStringField("full_text", plainText, conn);

            while (rs.next()) {
                StructureDictEntry entry = asObject(rs);

                if (!result.containsKey(entry.getFullText())) {
                    result.put(entry.getFullText(), new HashSet<>());
                }

                result.get(entry.getFullText()).add(entry);
            }

            rs.close();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A positive did means the row exists and is updated by id. Otherwise an exact encoding match
     * is reused, then a covering row, and only then is a new row inserted. The result is the id
     * the entry now corresponds to.
     */
    public int save(StructureDictEntry entry, IConn conn) throws SQLException {
        if (entry.getDid() > 0) {
            return update(entry, conn);
        }

        // 同一连接上查找，才能看到本事务中尚未提交的条目（全文索引看不到它们）
        Map<String, StructureDictEntry> entries = findStructEncodingLikely(entry.getStructEncoding(), conn);

        StructureDictEntry oldEntry = entries.get(entry.getStructEncoding());

        // The LIKE pattern may return several rows, so only the one whose decoded encoding equals
        // this entry's counts as the same structure.
        if (oldEntry == null) {

            // A covering row matches the node ids through the full-text index and holds the
            // entry's space-stripped text. For example, a stored "a b c" covers a new "b c",
            // because "abc" contains "bc".
            Collection<StructureDictEntry> superSets = getSuperSetStructs(entry.getNodes(), entry.getFullText(), conn);

            if (superSets.isEmpty()) {
                return insert(entry, conn);
            }
            else {
                // Returns the first covering row's id without writing anything and without setting
                // the entry's did.
                return superSets.iterator().next().getDid();
            }
        }
        else {
            // The existing row's id is adopted, and every column of that row is overwritten with
            // this entry's values.
            entry.setDid(oldEntry.getDid());
            return update(entry, conn);
        }
    }

    /**
     * Works in the opposite direction to getSuperSetStructs: it keeps rows whose space-stripped
     * full text occurs inside the entry's. For example, an entry "a b c" finds a row "b c". Query
     * errors are printed, and the rows read so far are returned.
     */
    public Collection<StructureDictEntry> findSubsets(StructureDictEntry entry) {
        String sql = "SELECT * FROM %s WHERE id IN (SELECT id FROM %s WHERE MATCH(node_encoding) AGAINST (? IN BOOLEAN MODE)) " +
                "AND ? LIKE CONCAT('%%', REPLACE(full_text, ' ', ''), '%%')";

        sql = String.format(sql, TABLE_NAME, TABLE_NAME);

        List<StructureDictEntry> result = new ArrayList<>();
        try (IConn conn = new Conn()) {

            PreparedStatement ps = conn.prepareStatement(sql);

            ps.setString(1, StringUtils.intCollection2Str(entry.getNodes()));

            // Spaces are removed before escaping here, while getSuperSetStructs escapes first and
            // strips spaces afterwards.
            ps.setString(2, StringUtils.escapeFTS(entry.getFullText().replaceAll(Pattern.quote(" "), "")));

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                StructureDictEntry r = asObject(rs);
                result.add(r);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Inserts with a database-generated id, stores that id in the entry and returns it. It returns
     * -1 if the driver yields no generated key.
     */
    public int insert(StructureDictEntry entry, IConn conn) throws SQLException {
        String sql = String.format("INSERT INTO %s" +
                "(struct_encoding, node_encoding, edge_encoding, full_text, bracket_id, symbol) VALUES(?, ?, ?, ?, ?, ?)", TABLE_NAME);

        PreparedStatement ps = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);

        ps.setString(1, encode(entry.getStructEncoding()));

        ps.setString(2, idList2Encoding(entry.getNodes()));

        ps.setString(3, idList2Encoding(entry.getEdges()));

        ps.setString(4, entry.getFullText());

        ps.setInt(5, entry.getBracketID());

        ps.setString(6, entry.getSymbol());

        ps.executeUpdate();
        // The caches are cleared before the key is read, so they are already dropped even when the
        // method goes on to return -1.
        clearCaches();

        ResultSet rs = ps.getGeneratedKeys();

        // Only the first generated key is read, since one row is inserted.
        if (rs.next()) {
            int did = rs.getInt(1);
            entry.setDid(did);
            return did;
        }

        BaseIndex.closeConnection(rs, ps);

        return -1;
    }

    /**
     * Inserts with a caller-chosen id. Unlike the other insert, it neither returns the id nor sets
     * it on the entry.
     */
    public void insert(int id, StructureDictEntry entry, IConn conn) throws SQLException {
        String sql = String.format("INSERT INTO %s" +
                "(id, struct_encoding, node_encoding, edge_encoding, full_text, bracket_id, symbol) VALUES(?, ?, ?, ?, ?, ?, ?)", TABLE_NAME);

        PreparedStatement ps = conn.prepareStatement(sql);

        ps.setInt(1, id);

        ps.setString(2, encode(entry.getStructEncoding()));

        ps.setString(3, idList2Encoding(entry.getNodes()));

        ps.setString(4, idList2Encoding(entry.getEdges()));

        ps.setString(5, entry.getFullText());

        ps.setInt(6, entry.getBracketID());

        ps.setString(7, entry.getSymbol());

        ps.executeUpdate();
        clearCaches();
    }

    /**
     * Returns the number of rows deleted, which is 0 when no row has this id. The caches are
     * cleared either way.
     */
    public int delete(int id, IConn conn) throws SQLException {
        String sql = String.format("delete from %s where id = ?", TABLE_NAME);
        PreparedStatement ps = conn.prepareStatement(sql);

        ps.setInt(1, id);

        int result = ps.executeUpdate();
        ps.close();
        clearCaches();
        return result;
    }

    /**
     * Overwrites every column of the row with the entry's did. It returns that did even when no
     * row matched.
     */
    private int update(StructureDictEntry entry, IConn conn) throws SQLException {
        String sql = "UPDATE %s SET struct_encoding = ?, node_encoding = ?, edge_encoding = ?, full_text = ?, bracket_id=?, symbol = ? WHERE id = ?";
        sql = String.format(sql, TABLE_NAME);
        PreparedStatement ps = conn.prepareStatement(sql);

        ps.setString(1, encode(entry.getStructEncoding()));
        ps.setString(2, idList2Encoding(entry.getNodes()));
        ps.setString(3, idList2Encoding(entry.getEdges()));
        ps.setString(4, entry.getFullText());
        ps.setInt(5, entry.getBracketID());
        ps.setString(6, entry.getSymbol());
        ps.setInt(7, entry.getDid());

        ps.executeUpdate();
        ps.close();
        clearCaches();

        return entry.getDid();
    }

    /**
     * Builds the boolean-mode query text directly rather than binding parameters. The caller must
     * close the returned result set.
     */
    private ResultSet matchIntegerEncodings(String field, Collection<Integer> ids, boolean sparsed, IConn conn) throws SQLException {
        StringBuilder matchStrBuilder = new StringBuilder();
        // For example, ids [4, 12] give "4 12 " inside double quotes when sparsed, and "+4 +12 "
        // when not.
        matchStrBuilder.append("\"");
        for (Integer i : ids) {
            if (!sparsed)
                matchStrBuilder.append("+");
            matchStrBuilder.append(i.toString()).append(" ");
        }
        matchStrBuilder.append("\"");
        StringBuilder sb = new StringBuilder("SELECT *");
        sb.append(" FROM ").append(TABLE_NAME).append(" WHERE MATCH(").append(field).append(")");
        sb.append(" AGAINST ").append("(").append(matchStrBuilder.toString()).append(" IN BOOLEAN MODE)");
        final String sql = sb.toString();

        if (_DEBUG_5) {
            System.out.println("[DEBUG-5] SQL cursor : " + sql);
        }

        // Runs the assembled SQL through IConn's own executeQuery.
        return conn.executeQuery(sql);
    }

    /**
     * Escapes the value and binds it as the single parameter; the field name is formatted into the
     * SQL. Callers close the returned result set.
     */
    private ResultSet matchStringField(String field, String toMatch, IConn conn) throws SQLException {
        toMatch = StringUtils.escapeFTS(toMatch);
        final String sql = String.format("SELECT * FROM %s WHERE MATCH(%s) AGAINST (? IN BOOLEAN MODE)", TABLE_NAME, field);

        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, toMatch);

        return ps.executeQuery();
    }

    /**
     * Finds rows whose node list matches the given ids through the full-text index and whose
     * space-stripped full text contains plainText with its spaces removed. The first row found
     * decides save's reuse.
     */
    private Collection<StructureDictEntry> getSuperSetStructs(Collection<Integer> nodes, String plainText, IConn conn) throws SQLException {
        String sql = "SELECT * FROM %s T WHERE id IN " +
                "(SELECT id FROM %s WHERE MATCH(node_encoding) AGAINST (? IN BOOLEAN MODE)) " +
                "AND REPLACE(full_text, ' ', '') LIKE CONCAT('%%', ?, '%%')";
        sql = String.format(sql, TABLE_NAME, TABLE_NAME);

        plainText = StringUtils.escapeFTS(plainText);

        PreparedStatement ps = conn.prepareStatement(sql);

        ps.setString(1, StringUtils.intCollection2Str(nodes));
        // The text is escaped before its spaces are stripped, and CONCAT wraps it in % for a
        // substring LIKE.
        ps.setString(2, plainText.replaceAll(Pattern.quote(" "), ""));

        ResultSet rs = ps.executeQuery();

        Collection<StructureDictEntry> result = new ArrayList<>();

        while (rs.next()) {
            result.add(asObject(rs));
        }

        ps.close();
        rs.close();

        return result;
    }

    /**
     * Reads back the columns that insert and update write, passing struct_encoding through decode
     * and the node and edge columns through encoding2idList.
     */
    private StructureDictEntry asObject(ResultSet rs) throws SQLException {
        StructureDictEntry entry = new StructureDictEntry();
        entry.setBracketID(rs.getInt("bracket_id"));
        entry.setDid(rs.getInt("id"));
        entry.setEdges(encoding2idList(rs.getString("edge_encoding")));
        entry.setFullText(rs.getString("full_text"));
        entry.setNodes(encoding2idList(rs.getString("node_encoding")));
        entry.setStructEncoding(decode(rs.getString("struct_encoding")));
        entry.setSymbol(rs.getString("symbol"));

        return entry;
    }
}
