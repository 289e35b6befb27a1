/*
 * Represents a setting set member stored in ai_set_setting and loads its name, description and sid
 * by node id. getSubIndex asks SubNode for this table's index on each call, and the loading
 * constructor caches that value in the static field.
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

public class Setting extends BaseSet implements IVertex {

    public Setting(String name) {
        super(name);
    }

    public Setting(int node_id) {
        this.setNode_id(node_id);
        IConn conn = new Conn();
        String sql = new StringBuilder("select `name`, `desc`,  `sid` from ")
        .append(Setting.Table_Name).append(" where node_id=")
        .append(node_id).toString();
        ResultSet rs = null;
        try {
            rs = conn.executeQuery(sql);
            // Columns are read by position, matching the order name, desc, sid in the select list.
            while(rs.next()){
                this.setName(rs.getString(1));
                this.setDesc(rs.getString(2));
                this.setSid(rs.getInt(3));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            BaseIndex.closeConnection(rs, conn);
        }
        sub_node_table_index = this.getSubIndex();
    }

    public static final String Table_Name = "ai_set_setting";
    public static int sub_node_table_index = 16;

    @Override
    public List<BaseSet> dumpItemsWithSid(int sid) {
        return null;
    }

    @Override
    protected int saveToLocal(IConn conn) {
        // Returns 0 without writing; saveNode treats any non-negative value as a stored node id.
        return 0;
    }

    @Override
    public int getSubIndex() {
        return SubNode.getSubIndex(Setting.Table_Name);
    }

}
