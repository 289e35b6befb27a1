/*
 * Carries an entry's position (sub table and id within it) plus a BigInteger join value and a
 * universal id. Identity rests on position alone, so two instances with the same sub table and id
 * count as the same key in hashed collections whatever their uid or join value.
 */
package ai.index.unindex;

import java.math.BigInteger;

public class UniIndexInfo {

    /**
     * which nodes (subject or object) by this id_in_table
     */
    private int id_in_table;

    /**
     * which sub table
     */
    private int sub_id;

    /**
     * Not set by the constructor; remains 0 until setUid is called.
     */
    private int uid;

    private BigInteger subAspectJoin;

    /**
     * node_id is stored as id_in_table and sub_table_index as sub_id.
     */
    public UniIndexInfo(final int node_id, final int sub_table_index,
                        final BigInteger subAspectJoin) {
        this.id_in_table = node_id;
        this.sub_id = sub_table_index;
        this.subAspectJoin = subAspectJoin;

    }

    public int getUid() {
        return uid;
    }

    public void setUid(final int uid) {
        this.uid = uid;
    }

    public int getIDInTable() {
        return id_in_table;
    }

    /**
     * Changing this or sub_id changes the hash, so an instance must not be changed while it is a
     * key in a hashed collection.
     */
    public void setIDInTable(final int node_id) {
        this.id_in_table = node_id;
    }

    public int getSub_id() {
        return sub_id;
    }

    public void setSub_id(final int sub_id) {
        this.sub_id = sub_id;
    }

    public BigInteger getSubAspectJoin() {
        return subAspectJoin;
    }

    public void setSubAspectJoin(final BigInteger subAspectJoin) {
        this.subAspectJoin = subAspectJoin;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With id_in_table 5 and sub_id 2 the hash is 31 * (31 + 5) + 2 = 1118.
        result = prime * result + id_in_table;
        result = prime * result + sub_id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UniIndexInfo other = (UniIndexInfo) obj;
        // uid and subAspectJoin are not compared, matching hashCode.
        if (id_in_table != other.id_in_table)
            return false;
        if (sub_id != other.sub_id)
            return false;
        return true;
    }

}
