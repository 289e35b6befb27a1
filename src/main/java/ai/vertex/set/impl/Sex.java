/*
 * Represents a sex set member stored in ai_set_sex; the node-id constructor reads name,
 * description and sid, and getSubIndex resolves the sub-index table through SubNode by the table
 * name.
 */
package ai.vertex.set.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.IVertex;
import ai.vertex.set.BaseSet;

import java.sql.ResultSet;
import java.util.List;

public class Sex extends BaseSet implements IVertex {

    public Sex(String name) {
        super(name);
        // Looks up the sub-index but keeps no result, so the static field stays at its current
        // value.
        this.getSubIndex();
    }

    public Sex(int node_id) {
        this.setNode_id(node_id);
        IConn conn = new Conn();
        String sql = new StringBuilder("select `name`, `desc`,`sid` from ")
                .append(Sex.Table_Name).append(" where node_id=")
                .append(node_id).toString();
        ResultSet rs = null;
        try {
            rs = conn.executeQuery(sql);
            // With no matching row, name and desc stay unset and sid stays -1.
            while (rs.next()) {
                this.setName(rs.getString("name"));
                this.setDesc(rs.getString("desc"));
                this.setSid(rs.getInt("sid"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, conn);
        }
        sub_node_table_index = this.getSubIndex();
    }

    public static final String Table_Name = "ai_set_sex";
    public static int sub_node_table_index = 15;

    @Override
    public List<BaseSet> dumpItemsWithSid(int sid) {
        // Returns null rather than an empty list, so callers must check before iterating.
        return null;
    }

    @Override
    protected int saveToLocal(IConn conn) {
        return 0;
    }

    @Override
    public int getSubIndex() {
        return SubNode.getSubIndex(Sex.Table_Name);
    }

}
