/*
 * Loads a level node's name and desc from ai_node_level by node_id. After the query, the
 * constructor overwrites the class-wide sub_node_table_index with SubNode's index for that table
 * name. The initial value of 1 thus applies only before any Level is constructed. saveToLocal
 * writes nothing and always returns 0.
 */
package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.vertex.IVertex;
import ai.vertex.node.BaseNode;

import java.sql.ResultSet;

public class Level extends BaseNode implements IVertex {
        public static final String Table_Name = "ai_node_level";
        /**
         * Static and mutable: each constructor call replaces it, so reading it before any
         * construction gives 1.
         */
        public static int sub_node_table_index = 1;
        /**
         * Loads name and desc of the given node from the database.
         * */
        public Level(int node_id){
            this.setNode_id(node_id);
            IConn conn = new Conn();
            StringBuilder sql = new StringBuilder("select `name`, `desc` from ");
            sql.append(Table_Name).append(" where node_id=").append(node_id);
            ResultSet rs = null;
            try{
                rs = conn.executeQuery(sql.toString());
                // Every matching row is visited, so duplicates leave the last row's values, and an
                // unknown id leaves name and desc unset.
                while(rs.next()){
                    this.setName(rs.getString(1));
                    this.setDesc(rs.getString(2));
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                BaseIndex.closeConnection(rs, conn);
            }

            // Written on every construction, always from the same fixed table name.
            Level.sub_node_table_index = this.getSubIndex();
        }


        /**
         * @return the sub node table index of this node's table.
         * */
        @Override
        public int getSubIndex() {
            return SubNode.getSubIndex(Table_Name);
        }

        @Override
        protected int saveToLocal(IConn conn) {
            // Stub save: the constant 0, with no database write.
            return 0;
        }
    }
