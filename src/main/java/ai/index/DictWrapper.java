/*
 * Presents a base dictionary through a second id space: a word's id inside its table is translated
 * by a UniDict into a uniform id, called did here, which callers receive and pass in. Reads go
 * word to table id to did, or did to table id to word, each hop through the wrapped dictionary or
 * the UniDict. Adding a word writes the table row and, for a new word, a UniDict entry carrying
 * the sub id, the group and the word. Removal deletes the UniDict entry, the table row and index
 * data tied to the did. Methods that take an IConn run every step on that connection and leave
 * commit and close to the caller.
 */
package ai.index;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.unindex.impl.UniDict;
import ai.index.unindex.impl.UniDictEntry;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Wraps dictionary access for text indices (using IDs as unique keys).
 *
 * This wrapper applies a secondary index on top of the materialized dictionary
 * index to access the uniform dictionary (yet another ID space). Each entry
 * gets its own entry and ID in the secondary index that keeps meta-data.
 *
 * Both, access to the materialized and the secondary dictionary index are
 * wrapped.
 *
 */
public class DictWrapper implements AiTextDictionary {
    /**
     * Dictionary that holds the table rows; the lookup methods translate its table-local ids
     * before returning them.
     */
    AiTextDictionary baseDict;

    private UniDict uniDict;

    public DictWrapper(AiTextDictionary baseDict, UniDict uniDict) {
        this.baseDict = baseDict;
        this.uniDict = uniDict;
    }

    @Override
    public int getSubID() {
        return baseDict.getSubID();
    }
    
    @Override
    public int getSubGroup() {
        return baseDict.getSubGroup();
    }

    @Override
    public String getWord(int did) {
        try (IConn conn = new Conn()) {
            // Only element 1 of the array from UniDict.getSubID is read, as the table id; -1 there
            // means the did is unknown and null is returned.
            int idInTable = UniDict.getSubID(did, conn)[1];
            return idInTable == -1 ? null : baseDict.getWord(idInTable);
        }
    }

    @Override
    public int getId(String word) {
        // A word missing from the table gives -1 without asking the UniDict.
        int idInTable = baseDict.getId(word);
        if (idInTable == -1) {
            return -1;
        }
        return uniDict.getUid(getSubID(), idInTable);
    }

    @Override
    public DictEntry<String> getEntry(String word) {
        DictEntry<String> e = baseDict.getEntry(word);
        if (e == null) return null;

        // Replaces the table id of the base entry with the did, keeping the word and the sub
        // dictionary.
        int did = uniDict.getUid(getSubID(), e.getDid());
        return new DictEntry<String>(word, did, e.getSubDict());
    }

    @Override
    public DictEntry<String> getEntry(int id) {
        try (IConn conn = new Conn()) {
            int idInTable = UniDict.getSubID(id, conn)[1];
            if (idInTable == -1){
                return null;
            }
            DictEntry<String> d = baseDict.getEntry(idInTable);
            // The returned entry carries the did passed in, not the table id the base dictionary
            // used.
            return new DictEntry<>(d.getData(), id, d.getSubDict());
        }

    }

    @Override
    public int putWord(String word) {
        // This variant owns its connection and turns off auto-commit, so the table insert and the
        // UniDict entry are committed together or rolled back together.
        IConn conn = new Conn();
        try {
            conn.setAutoCommit(false);
            int idInTable = baseDict.putWord(word, conn);
            // A table id of 0 or less, such as -1 when no key came back, is rolled back and
            // returned unchanged.
            if (idInTable > 0) {
                int known = uniDict.getUid(getSubID(), idInTable, conn); // 已有的词沿用它的did
                // A positive did for the existing table id ends the call after committing, so no
                // second UniDict entry is made for the same word.
                if (known > 0) {
                    conn.commit();
                    return known;
                }
                // A new word gets a UniDict entry typed with this dictionary's group, holding the
                // word as both plain text and comment; addDict's result is the did returned.
                UniDictEntry entry = new UniDictEntry(-1, getSubID(), idInTable);
                entry.setType(getSubGroup());
                entry.setPlainText(word);
                entry.setComment(word);
                int did = uniDict.addDict(entry, conn );
                conn.commit();
                return did;
            }else {
                conn.rollback();
                return idInTable;
            }
        } catch (SQLException e) {
            // Any SQLException rolls back both writes and yields -1; a failed rollback is only
            // printed.
            e.printStackTrace();
            try {
                conn.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            return -1;
        } finally {
            // The finally block closes the connection after every return above, including the
            // commit paths.
            conn.close();
        }
    }

    public int putWord(String word, IConn conn) throws SQLException {
        // Same steps as putWord(String) but with no commit or rollback: the caller controls the
        // transaction and closes the connection.
        int idInTable = baseDict.putWord(word, conn);
        if (idInTable > 0) {
            int known = uniDict.getUid(getSubID(), idInTable, conn); // 已有的词沿用它的did
            if (known > 0)
                return known;
            UniDictEntry entry = new UniDictEntry(-1, getSubID(), idInTable);
            entry.setType(getSubGroup());
            entry.setPlainText(word);
            entry.setComment(word);
            return uniDict.addDict(entry, conn );
        }
        return idInTable;
    }

    @Override
    public Map<Integer, String> asIdWordMap() {
        Map<Integer, String> map = baseDict.asIdWordMap();

        Map<Integer, String> result = new HashMap<>();
        // translateAsDid maps table ids to dids for this sub id; a table id missing from that map
        // is left out of the result.
        for (Entry<Integer, Integer> e : uniDict.translateAsDid(map.keySet(), this.getSubID()).entrySet()) {
            result.put(e.getValue(), map.get(e.getKey()));
        }

        return result;
    }

    @Override
    public Map<String, Integer> asWordIdMap() {
        Map<String, Integer> map = baseDict.asWordIdMap();

        Map<String, Integer> result = new HashMap<>();
        Map<Integer, Integer> translate = uniDict.translateAsDid(map.values(), this.getSubID());

        for (Entry<String, Integer> e : map.entrySet()) {
            // Unlike asIdWordMap, every word is kept here, so a word whose table id has no
            // translation maps to null.
            result.put(e.getKey(), translate.get(e.getValue()));
        }

        return result;
    }

    @Override
    public Map<String, Integer> batchDictIDLookup(Collection<String> words) {
        // The base dictionary supplies cache hits and table rows; words it does not find are
        // absent from this result as well.
        Map<String, Integer> intermediary = baseDict.batchDictIDLookup(words);
        Map<Integer, Integer> translate = uniDict.translateAsDid(intermediary.values(), this.getSubID());

        Map<String, Integer> result = new HashMap<>();

        for (Entry<String, Integer> e : intermediary.entrySet()) {
            // As in asWordIdMap, an untranslated table id gives a null value.
            result.put(e.getKey(), translate.get(e.getValue()));
        }

        return result;
    }

    @Override
    public boolean wordExists(String word, IConn conn) throws SQLException {
        // Answers from the table alone, without consulting the UniDict.
        return baseDict.wordExists(word, conn);
    }

    @Override
    public int deleteWord(String word, IConn conn) throws SQLException {
        // The did is read before deleteDict removes the mapping that getUid relies on. The return
        // value is the table id, not the did: a word with table id 7 and did 1203 returns 7.
        int id = baseDict.getId(word, conn);
        if (id == -1) {
            return -1;
        }
        int did = uniDict.getUid(getSubID(), id, conn);
        uniDict.deleteDict(this.getSubID(), id, conn);
        baseDict.deleteWord(word, conn);
        //删除索引中的点位信息
        deleteIndexInfo(did, conn);
        return id;
    }

    @Override
    public int getId(String word, IConn conn) throws SQLException {
        // Both the table lookup and the translation run on the caller's connection.
        int idInTable = baseDict.getId(word, conn);
        if (idInTable == -1) {
            return -1;
        }
        return uniDict.getUid(getSubID(), idInTable, conn);
    }

    private void deleteIndexInfo(int did,  IConn conn ) throws SQLException {
        // A new DictZindex is made on each call, and its deletion runs on the same connection as
        // the other deletes in deleteWord.
        DictZindex sdx = new DictZindex();
        sdx.deleteByDid(did, conn);
    }

    @Override
    public DictEntry<String> getEntry(String word, IConn conn) throws SQLException {
        // Same as getEntry(String) but every step uses the caller's connection.
        DictEntry<String> e = baseDict.getEntry(word, conn);
        if (e == null) return null;
        int did = uniDict.getUid(getSubID(), e.getDid(), conn);
        return new DictEntry<String>(word, did, e.getSubDict());
    }
}
