/*
 * Gives access to text dictionaries and maintains dictionary rows in the database. Lookups go
 * through a process-wide cache keyed by alias, or by a sorted '&&'-joined key for bound groups.
 * The cache is seeded at class load with six aliases. dict wraps a cached entry together with this
 * instance's UniDict. Wildcard words and their dids are read once into a static map that both
 * getWildcards and getWildcardGroup rely on. The delete and clean operations open their own
 * connection, switch off auto-commit, commit on success and roll back on SQLException, returning a
 * ServiceErrorCode value.
 */
package ai.dao.store;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.exception.ServiceErrorCode;
import ai.index.AiTextDictionary;
import ai.index.BaseIndex;
import ai.index.BaseTextDictionary;
import ai.index.DictWrapper;
import ai.index.StructureDict;
import ai.index.UniDictLookupDict;
import ai.index.subindex.SubDictInfo;
import ai.index.subindex.impl.SubDict;
import ai.index.unindex.impl.UniDict;
import ai.mapping.bitmap.impl.BitRelation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * load, bind and clean dictionaries
 *
 */
public class DictRepository {
    /**
     * Shared by every instance; it holds both single-alias dictionaries and bound groups, whose
     * keys end in '&&'.
     */
    private static ConcurrentMap<String, AiTextDictionary> DICT_CACHE = new ConcurrentHashMap<>();
    private UniDict uniDict = new UniDict();
    private SubDict subDict = new SubDict();
    private BitRelation bitRelation = new BitRelation();
    /**
     * Filled on the first call to getWildcards or getWildcardGroup and reused after that, so later
     * database changes to wildcards are not picked up.
     */
    private static Map<String, Integer> wildcardDidMap = null;
    private static final String STRUCT_DICT_ALIAS = "struct";
    /**
     * Used by the list overload of deleteStructDict to commit part-way through long lists.
     */
    private static final int DELETE_BATCH_SIZE = 1000;
    private StructureDict structDict = new StructureDict();

    static {
        // Chinese and English read their text from the word column, while the segment and user
        // dictionaries below read it from name.
        DICT_CACHE.put("Chinese", new BaseTextDictionary(new SubDict().getSubDictByAlias("Chinese"), "id", "word"));
        DICT_CACHE.put("English", new BaseTextDictionary(new SubDict().getSubDictByAlias("English"), "id", "word"));
        DICT_CACHE.put("SegmentCh", new BaseTextDictionary(new SubDict().getSubDictByAlias("SegmentCh"), "id", "name"));
        DICT_CACHE.put("SegmentEn", new BaseTextDictionary(new SubDict().getSubDictByAlias("SegmentEn"), "id", "name"));
        DICT_CACHE.put("UserCh", new BaseTextDictionary(new SubDict().getSubDictByAlias("UserCh"), "id", "name"));
        DICT_CACHE.put("UserEn", new BaseTextDictionary(new SubDict().getSubDictByAlias("UserEn"), "id", "name"));
    }
    public DictRepository(){}

    /**
     * load dict from raw dictionary
     *
     * @param alias
     * @return
     */
    public AiTextDictionary dict(String alias) {
        AiTextDictionary baseDict = null;
        // An unknown alias yields null and is not cached. A known alias is built with the word
        // column, and putIfAbsent leaves in place any entry already stored by another thread.
        if (DICT_CACHE.containsKey(alias)) {
            baseDict = DICT_CACHE.get(alias);
        } else {
            SubDict subDict = new SubDict();
            SubDictInfo subInfo = subDict.getSubDictByAlias(alias);
            if (subInfo == null) return null;
            baseDict = new BaseTextDictionary(subInfo, "id", "word");
            DICT_CACHE.putIfAbsent(alias, baseDict);
        }
        // A new wrapper is made on each call, so only the underlying dictionary is shared.
        return new DictWrapper(baseDict, uniDict);
    }

    /**
     * load raw dict in case you want to skip unidict
     *
     * @param alias
     * @return
     */
    public AiTextDictionary rawDict(String alias) {
        // Unlike dict, a dictionary built here for an uncached alias is not stored, so each call
        // for it builds a new one.
        if (DICT_CACHE.containsKey(alias)) {
            return DICT_CACHE.get(alias);
        }
        SubDict subDict = new SubDict();
        SubDictInfo subInfo = subDict.getSubDictByAlias(alias);
        if (subInfo == null) return null;
        return new BaseTextDictionary(subInfo, "id", "word");
    }

    /**
     * bind all dicts together
     *
     * @param first
     * @param others
     * @return
     */
    public AiTextDictionary bind(String first, String... others) {
        List<String> aliases = new ArrayList<>();
        aliases.add(first);
        aliases.addAll(Arrays.asList(others));
        // Duplicates are dropped through the HashSet, so bind("A", "B", "A") binds only A and B. A
        // single distinct alias falls back to dict unless it is "*".
        aliases = new ArrayList<>(new HashSet<>(aliases));
        if (aliases.size() == 1 && !first.equals("*")) return dict(aliases.get(0));
        // bind2Str sorts aliases in place, so the key does not depend on argument order and the
        // lookup dictionary receives the sorted list; for B and A the key is "A&&B&&".
        String lookup = bind2Str(aliases);
        AiTextDictionary result = new UniDictLookupDict(aliases);
        // If another call stored the same group first, that instance is returned and the new one
        // is discarded.
        AiTextDictionary previous = DICT_CACHE.putIfAbsent(lookup, result);
        if (previous != null) {
            result = previous;
        }
        return result;
    }

    /**
     * stopping words
     *
     * @return
     */
    public Set<String> getAllStoppingWords() {
        IConn conn = new Conn();
        Set<String> result = new HashSet<>();
        BitRelation bitKeyword = new BitRelation();
        // Each keyword did is turned into text through the two segment dictionaries and the two
        // word dictionaries, bound as one cached group.
        List<Integer> dids = bitKeyword.getAllKids(conn);
        AiTextDictionary dict = bind("SegmentCh", "SegmentEn", "Chinese", "English");

        for (int did : dids) {
            result.add(dict.getWord(did));
        }
        BaseIndex.closeConnection(conn);
        return result;
    }

    /**
     * ignoring dids
     *
     * @return
     */
    public Set<Integer> getIgnorings() {
        Set<Integer> dids = new HashSet<>();
        try (IConn conn = new Conn()) {
            // On SQLException the trace is printed and an empty set is returned.
            dids = bitRelation.getIgnoringKids(conn);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dids;
    }

    /**
     * Get all wildcards
     *
     * @return
     */
    public List<String> getWildcards() {
        if (wildcardDidMap == null) {
            wildcardDidMap = getWildcardDidMap();
        }
        List<String> wildcards = new ArrayList<String>(wildcardDidMap.keySet());
        // Puts longer wildcards first, so "ab" and "abc" come back as [abc, ab]. Equal lengths
        // compare as 0 and keep their order, since Collections.sort is stable.
        Collections.sort(wildcards, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                int diff = s1.length() - s2.length();
                if (diff > 0) return -1;
                else if (diff < 0) return 1;
                return 0;
            }
        });
        return wildcards;
    }

    /**
     * get word and corresponding did of wild card
     *
     * @return
     */
    private Map<String, Integer> getWildcardDidMap() {
        Map<String, Integer> result = new HashMap<>();
        IConn conn = new Conn();
        try {
            // Maps the plain text of each wildcard did to that did; on SQLException an empty map
            // is returned.
            Set<Integer> dids = bitRelation.getWildcardKids(conn);
            result = uniDict.getPlainText(dids, conn);

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            conn.close();
        }
        return result;
    }

    /**
     * each dids use to get all did which are in the same group
     * for example,if you pass did of word 'a', this method will return [a,A,... ]
     *
     * @return
     */
    public Set<String> getWildcardGroup(String wildcard) {
        if (wildcardDidMap == null) {
            wildcardDidMap = getWildcardDidMap();
        }
        // A wildcard absent from the map gives an empty set rather than null.
        Integer did = wildcardDidMap.get(wildcard);
        if (did == null)
            return new HashSet<>();
        return getWildcardGroup(did);
    }

    /**
     * each dids use to get all did which are in the same group
     * for example,if you pass did of word 'a', this method will return [a,A,... ]
     *
     * @return
     */
    private Set<String> getWildcardGroup(int did) {
        Set<String> result = new HashSet<>();
        IConn conn = new Conn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        // The subquery finds the wset of the given kid, and the outer query returns the plain text
        // of every kid in that wset. A kid without a relation row makes the comparison with NULL
        // fail, so the set comes back empty.
        String sql = "SELECT D.plain_text from ai_bitmap_relation B INNER JOIN ai_unindex_dict D ON B.kid = D.did WHERE wset = (select wset from ai_bitmap_relation where kid = ?)";
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, did);
            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        } catch (Exception e) {
            // Any exception is printed, and whatever rows were read before it are returned.
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps, conn);
        }

        return result;
    }

    /**
     * Delete struct dicts based on their dids
     *
     * @param idList $did of struct which store in dict table
     * @return 3 if everything is fine, -10 otherwise
     */
    public int deleteStructDict(List<Integer> idList) {
        IConn conn = new Conn();
        int result = ServiceErrorCode.FAILED_TO_DELETE;
        try {
            conn.setAutoCommit(false);
            // With a batch size of 1000, commits happen after the items at index 0, 1000, 2000 and
            // so on, and once more after the loop. Rows already committed stay deleted if a later
            // item fails and the rollback runs.
            for (int i = 0; i < idList.size(); i++) {
                deleteStructDict(idList.get(i), conn);
                if (i % DELETE_BATCH_SIZE == 0) {
                    conn.commit();
                }
            }
            conn.commit();
            // Success is reported only after the final commit has gone through.
            result = ServiceErrorCode.DELETE_SUCCESS;
        } catch (SQLException e) {
            e.printStackTrace();
            try {
                conn.rollback();
            } catch (SQLException e1) {
                System.out.println("Failed to rollback");
            }
        } finally {
            conn.close();
        }
        return result;
    }

    /**
     * Delete one struct dict based on its did
     *
     * @param subIdInTable $did of struct which store in dict table
     * @return 3 if everything is fine, -10 otherwise
     */
    public int deleteStructDict(int subIdInTable) {
        // Single-item variant that uses one connection and one transaction.
        IConn conn = new Conn();
        int result = ServiceErrorCode.FAILED_TO_DELETE;
        try {
            conn.setAutoCommit(false);
            deleteStructDict(subIdInTable, conn);
            conn.commit();
            result = ServiceErrorCode.DELETE_SUCCESS;
        } catch (SQLException e) {
            e.printStackTrace();
            try {
                conn.rollback();
            } catch (SQLException e1) {
                System.out.println("Failed to rollback");
            }
        } finally {
            conn.close();
        }
        return result;
    }

    /**
     * Delete one struct dict based on its did
     *
     * @param subIdInTable $did of struct which store in dict table
     * @return 3 if everything is fine
     */
    public int deleteStructDict(int subIdInTable, IConn conn) throws SQLException {
        // delete sql struct , physical table will be never deleted
        structDict.delete(subIdInTable, conn);
        // delete dict
        int subId = subDict.getTableIDByAlias(STRUCT_DICT_ALIAS, conn);
        // The entry is removed under the table id resolved for the struct alias, with the struct
        // did as its sub id. The caller owns the transaction, and any SQLException propagates to
        // it.
        uniDict.deleteDict(subId, subIdInTable, conn);
        return ServiceErrorCode.DELETE_SUCCESS;
    }

    /**
     * delete dictionary which did not match with exist table
     */
    public void cleanMissedDict() {
        // Each dictionary is cleaned in its own connection and transaction, so a failure in one
        // does not undo the others.
        Map<Integer, String> dictMap = subDict.getTableMap();

        for (Map.Entry<Integer, String> entry : dictMap.entrySet()) {
            int dictId = entry.getKey();
            String tableName = entry.getValue();
            cleanMissedDict(dictId, tableName);
        }
    }

    /**
     * 根据tablename获取所有的类别ID，如果词典中不存在，那么就删除掉该ID
     *
     * @param dictId
     * @param tableName
     * @return
     */
    private int cleanMissedDict(int dictId, String tableName) {
        int result = ServiceErrorCode.FAILED_TO_DELETE;
        IConn conn = new Conn();
        try {
            conn.setAutoCommit(false);
            // Each key of this map is passed as a sub id to deleteDict when it is missing from the
            // id column of the backing table. All deletions for the dictionary are committed
            // together.
            Map<Integer, Integer> uniDictMap = uniDict.getUid(dictId, conn);
            Set<Integer> dictIds = getDictIdsByTable(tableName, conn);

            for (int subId : uniDictMap.keySet()) {
                if (!dictIds.contains(subId)) {
                    uniDict.deleteDict(dictId, subId, conn);
                }
            }
            conn.commit();
            result = ServiceErrorCode.DELETE_SUCCESS;
        } catch (SQLException e) {
            e.printStackTrace();
            try {
                conn.rollback();
            } catch (SQLException e1) {
                System.out.println("Failed to rollback");
            }
        } finally {
            conn.close();
        }
        return result;
    }

    /**
     * Get id list of a table
     *
     * @param table
     * @param conn
     * @return
     */
    private Set<Integer> getDictIdsByTable(String table, IConn conn) throws SQLException {
        Set<Integer> result = new HashSet<>();
        // The table name is appended to the SQL text because JDBC cannot bind an identifier as a
        // parameter.
        String sql = new StringBuilder("select id from ").append(table).toString();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(rs.getInt(1));

            }
        } finally {
            // Only the result set and statement are closed, because the connection belongs to the
            // caller's transaction.
            BaseIndex.closeConnection(rs, ps);
        }

        return result;
    }

    /**
     * convert a list to string
     *
     * @param bind
     * @return
     */
    private String bind2Str(final List<String> bind) {
        // Sorting changes the caller's list. Each alias is followed by '&&', so [A, B] becomes
        // "A&&B&&".
        Collections.sort(bind);
        StringBuilder sb = new StringBuilder();
        for (String s : bind) {
            sb.append(s).append("&&");
        }
        return sb.toString();
    }
}
