/*
 * Represents a parameter set member backed by ai_set_parameter; the node-id constructor loads
 * name, description and sid from that table, and both constructors store the looked-up sub-index
 * in a class-wide field.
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

public class Parameter extends BaseSet implements IVertex {
    public Parameter(String name) {
        super(name);
        sub_node_table_index = this.getSubIndex();
    }

    public Parameter(int node_id) {
        this.setNode_id(node_id);
        IConn conn = new Conn();
        String sql = new StringBuilder("select `name`, `desc`,`sid` from ")
        .append(Parameter.Table_Name).append(" where node_id=")
        .append(node_id).toString();
        // Prints the generated query to standard output on every load.
        System.out.println(new StringBuilder("Parameter sql:").append(sql).toString());
        ResultSet rs = null;
        try {
            rs = conn.executeQuery(sql);
            // The last matching row wins; with no row, the fields keep their defaults.
            while(rs.next()){
                this.setName(rs.getString("name"));
                this.setDesc(rs.getString("desc"));
                this.setSid(rs.getInt("sid"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            BaseIndex.closeConnection(rs, conn);
        }
        sub_node_table_index = this.getSubIndex();      
    }

    public static final String Table_Name = "ai_set_parameter";
    public static int sub_node_table_index = 25;
    @Override
    public int getSubIndex() {
        return SubNode.getSubIndex(Parameter.Table_Name);
    }

    @Override
    public List<BaseSet> dumpItemsWithSid(int sid) {
        return null;
    }

    @Override
    protected int saveToLocal(IConn conn) {
        // saveNode only rolls back on a negative id, so this 0 becomes the node id without any row
        // being written.
        return 0;
    }

}
