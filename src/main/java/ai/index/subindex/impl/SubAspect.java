/*
 * Keeps the ai_subindex_aspect registry, where each row links a sub_id and alias to a per-aspect
 * edge table, a relation type, a dimension, a position group and a class name. It also reads
 * neighbour data out of those edge tables. addAspect(String,String,String) checks the registry by
 * table name, then creates the edge table, and only after that inserts the registry row. Node
 * queries go from a node id to the aspect tables whose parent_uid or child_uid match it, then to
 * edge ids, registry ids, or parent and child node sets. getParentChildNeighborsById merges those
 * sets with UniHash's structural neighbours. Overloads that take an IConn leave that connection
 * open, while the others that query directly open and close their own.
 */
package ai.index.subindex.impl;

import ai.aspect.BaseAspect;
import ai.core.AiGlobalCore;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.exception.ServiceErrorCode;
import ai.index.BaseIndex;
import ai.index.subindex.BaseSubindex;
import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniNode;
import ai.utils.StrUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * SubAspect<br>
 * 功能说明：Aspect 表的相关操作<br>
 * <p>
 * ai_subindex_aspect 表的各字段<br>
 * sub_id           INT(10) UNSIGNED AUTO_INCREMENT	子索引ID<br>
 * alias            子索引别名<br>
 * sub_table_name   VARCHAR(255)	子索引表名称<br>
 * dimension        INT(10)<br>
 * pos_group_id     INT(10)<br>
 * class            VARCHAR(255)	子索引对应的结构化的实例名称<br>
 * relation_id      INT (10) 关联类型<br>
 */
public class SubAspect extends BaseSubindex {

    /**
     * Verbosity switches, each set once by the static block below from AiGlobalCore._DEBUG_LEVEL.
     * getAllLineEnds prints its aspect list under _DEBUG_4 and a running set size under _DEBUG_5.
     */
    private static boolean _DEBUG_1;
    private static boolean _DEBUG_2;
    private static boolean _DEBUG_3;
    private static boolean _DEBUG_4;
    private static boolean _DEBUG_5;

    /**
     * Registry table holding one row per aspect. Every registry lookup, the insert in addAspect
     * and the joins with ai_meta_relation target this name, which is written into SQL as is rather
     * than through quoteIdentifier.
     */
    public static final String Index_Table_Name = "ai_subindex_aspect";

    /** 关系名称 */
    protected String relation_chinese = "";
    /** 关系类型ID */
    protected int relationId;

    static {
        // Each flag n turns on when the global level is at least n, so the levels add up. For
        // example, a level of 3 sets _DEBUG_1 to _DEBUG_3 and leaves _DEBUG_4 and _DEBUG_5 false,
        // and a level of 0 or below leaves all five false.
        _DEBUG_1 = false;
        _DEBUG_2 = false;
        _DEBUG_3 = false;
        _DEBUG_4 = false;
        _DEBUG_5 = false;
        if (AiGlobalCore._DEBUG_LEVEL >= 5) {
            _DEBUG_5 = true;
        }
        if (AiGlobalCore._DEBUG_LEVEL >= 4) {
            _DEBUG_4 = true;
        }
        if (AiGlobalCore._DEBUG_LEVEL >= 3) {
            _DEBUG_3 = true;
        }
        if (AiGlobalCore._DEBUG_LEVEL >= 2) {
            _DEBUG_2 = true;
        }
        if (AiGlobalCore._DEBUG_LEVEL >= 1) {
            _DEBUG_1 = true;
        }
    }

    public int getRelationId() {
        return relationId;
    }

    public void setRelationId(int relationId) {
        this.relationId = relationId;
    }

    /**
     * Gives an empty instance with no database read; setValueFromRS, getAspectIDArray and
     * getAllLineEnds rely on it to get an object without touching the registry.
     */
    public SubAspect() {
    }

    /**
     * Builds an unsaved registry entry for addAspect from text input. Integer.valueOf turns "12"
     * into 12 and throws NumberFormatException for null or non-numeric text, so a bad relation id
     * fails here before any database work.
     */
    public SubAspect(String sub_table_name,String className,String relationId) {
        this.sub_table_name=sub_table_name;
        this.className=className;
        this.relationId=Integer.valueOf(relationId);
    }

    /**
     * Fills this object from the registry row with the given sub_id. When no row matches, only
     * sub_id is set and the other fields keep their defaults. If several rows matched, the loop
     * would leave the last row's values. Exceptions are printed rather than thrown, so a failed
     * read still returns a partly filled object.
     */
    public SubAspect(int sub_id) {
        setSubId(sub_id);
        IConn conn = this.getCurrentConn();
        ResultSet rs = null;
        String sql = new StringBuilder("select alias, relation_id, sub_table_name, dimension, pos_group_id, class from ")
                .append(Index_Table_Name)
                .append(" where sub_id='")
                .append(sub_id)
                .append("'")
                .toString();
        try {
            rs = conn.executeQuery(sql);

            while (rs.next()) {
                setAlias(rs.getString(1));
                setRelationId(rs.getInt(2));
                setSubTableName(rs.getString(3));
                setDimension(rs.getInt(4));
                setGroupId(rs.getInt(5));
                setClassName(rs.getString(6));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releases both the result set and the connection whether the read worked or not.
            closeConnection(rs, conn);
        }
    }

    /**
     * Looks the aspect up by alias but loads only sub_table_name; sub_id, relation, dimension,
     * group and class stay at their defaults. With no match the table name is not set, and with
     * several matches the last one wins.
     */
    public SubAspect(String alias) {
        setAlias(alias);
        IConn conn = this.getCurrentConn();
        ResultSet rs = null;
        String sql = new StringBuilder("select sub_table_name from ").append(Index_Table_Name).append(" where alias=?")
                .toString();
        try {
            PreparedStatement prst = conn.prepareStatement(sql);
            prst.setString(1, alias);
            rs = prst.executeQuery();
            while (rs.next()) {
                setSubTableName(rs.getString(1));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != rs) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
            if (null != conn) {
                conn.close();
            }
        }
    }

    /**
     * Carries only the three values that getAspectRelationshipDesc() returns; relation_id,
     * dimension, group and class are left unset.
     */
    public SubAspect(int sub_id,String sub_table_name,String relation_chinese) {
        setSubId(sub_id);
        setSubTableName(sub_table_name);
        setRelation_chinese(relation_chinese);
    }


    /*
     * 查询所有关系：ID、名字、关系中文名称
     * */
    public List<SubAspect> getAspectRelationshipDesc(){
        // Returns one SubAspect per registry row whose relation_id has a matching rel_id in
        // ai_meta_relation. Registry rows with no matching relation are dropped by the inner join.
        // On an error the list holds whatever rows were read before it.
        List<SubAspect> list = new ArrayList<SubAspect>();
        IConn conn = this.getCurrentConn();
        ResultSet rs = null;
        // The join condition sits in WHERE instead of ON, which for an inner join selects the same
        // rows as an ON clause would.
        String sql="SELECT aspect.sub_id ,aspect.sub_table_name,relation.relation_chinese " +
                "FROM "+Index_Table_Name+" AS aspect  INNER JOIN `ai_meta_relation` AS relation  WHERE aspect.relation_id=relation.rel_id ";
        try {
            rs = conn.executeQuery(sql);
            while (rs.next()) {
                int sub_id =rs.getInt(1);
                String sub_table_name = rs.getString(2);
                String relation_chinese = rs.getString(3);
                list.add(new SubAspect(sub_id,sub_table_name,relation_chinese));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != rs) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
            if (null != conn) {
                conn.close();
            }
        }
        return list;
    }

    /*
     * 根据sub_id查询该切面对应关系的中文名称
     * */
    public String getAspectRelationshipDesc(int sub_id){
        // Starts at the empty string, which is what the caller gets when the sub_id has no row or
        // no matching relation, or when the query fails. If several rows matched, the last
        // relation name read is kept.
        String aspectType ="";
        IConn conn = this.getCurrentConn();
        ResultSet rs = null;
        String sql="SELECT relation.relation_chinese FROM "+ Index_Table_Name+" AS aspect "+
                " INNER JOIN `ai_meta_relation` AS relation  WHERE aspect.relation_id=relation.rel_id and aspect.sub_id="+sub_id;
        try {
            rs = conn.executeQuery(sql);
            while (rs.next()) {
                aspectType = rs.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != rs) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
            if (null != conn) {
                conn.close();
            }
        }
        return aspectType;
    }

    /*
    * 切面表不提供最大id，固定返回-1
    * */
    @Override
    public int getMaxIndex(){
        return -1;
    }
    /**
     * Looks up the registry id for an edge table name on a connection of its own, which it closes
     * before returning. The result is -1 when the name is not registered, and the last matching
     * sub_id when the name appears more than once.
     */
    public static int getSubIndex(String table_name) {

        int result = -1;

        IConn conn = new Conn();
        ResultSet rs = null;
        String sql = new StringBuilder("select sub_id from ")
                .append(Index_Table_Name)
                .append(" where ")
                .append("sub_table_name=?").toString();

        try {

            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, table_name);
            rs = ps.executeQuery();

            while (rs.next()) {
                result = rs.getInt(1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != rs) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
            if (null != conn) {
                conn.close();
            }
        }

        return result;

    }

    /**
     * 根据传入的表名获得子索引编号
     *
     * @param table_name 表名
     * @return 子索引编号，当没有返回-1
     */
    public static int getSubIndex(String table_name, IConn conn) {
        // Same sentinel and last-row rule as the overload above. It runs on the caller's
        // connection, closes only its result set and leaves conn open for later use.
        int result = -1;

        ResultSet rs = null;
        String sql = new StringBuilder("select sub_id from ")
                .append(Index_Table_Name)
                .append(" where ")
                .append("sub_table_name=?").toString();

        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, table_name);
            rs = ps.executeQuery();

            while (rs.next()) {
                result = rs.getInt(1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != rs) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
        }

        return result;
    }


    /**
     * Returns one of three ServiceErrorCode strings. ASPECT_EXIST means the table name is already
     * registered. ASPECT_CREATE_SUCCESSFULLY means both the table creation and the registry insert
     * worked, and ASPECT_FAILED_TO_CREATE covers everything else. Each new aspect gets dimension 2
     * and group 0.
     */
    public String addAspect(String tableName,String className,String relationId)
    {
        String returnStr = null;

        SubAspect aspect = new SubAspect(tableName,className,relationId);
        aspect.setDimension(2);
        aspect.setGroupId(0);

        // Duplicates are detected by table name only, so a repeated alias with a new table name
        // passes this check. A query error also reads as "not found" here, and creation goes
        // ahead.
        boolean isExist = aspect.checkAspectExist(tableName);
        if(isExist)
        {
            returnStr = ServiceErrorCode.ASPECT_EXIST;
        }
        else
        {
            // 先建表，建表成功才登记
            boolean flag = aspect.createAspect(tableName) >= 0 && aspect.addAspect(aspect);
            if(flag)
            {
                returnStr = ServiceErrorCode.ASPECT_CREATE_SUCCESSFULLY;
            }
            else
            {
                returnStr = ServiceErrorCode.ASPECT_FAILED_TO_CREATE;
            }
        }
        return returnStr;
    }

    /*
    * 根据节点ID查询出与该节点相关的的所有边id
    *
    * 先找出包含该节点的切面表，再在各切面表中找出与该节点相关的边，并查出其在ai_unindex_edge中的eid
    * */
    public String[] findAllEdgeByNode(int nid){

        // Works in two passes on one connection. First it gathers the local edge_id values
        // touching nid in every matching aspect table. Then it maps each (registry id, local edge
        // id) pair to its global eid in ai_unindex_edge. The connection is closed only in the
        // second finally block, so it stays open between the passes.
        IConn conn = new Conn();
        StringBuffer buffer = null;
        PreparedStatement prst = null,prst2 = null;
        ResultSet rs = null,rs2 = null;
        List<Integer> listeid = new ArrayList<Integer>();
        Map<String, List<Integer>> map = new HashMap<String, List<Integer>>();
        // matchAspectByNid opens and closes its own connections. Only the tables it returns are
        // searched, so a node found in no aspect table yields an empty array.
        List<String> matchAspect = matchAspectByNid(nid);  // 根据节点id找到匹配的切面表
        int count = matchAspect.size();
        try{
            // Per table, the local edge ids are collected where the node sits at either end of the
            // edge.
            for(int i=0;i<count;i++)
            {
                List<Integer> listid = new ArrayList<Integer>();
                String sql = new StringBuilder(" select edge_id from ").append(quoteIdentifier(matchAspect.get(i).toString())).append(" where parent_uid = ? or child_uid = ? ").toString();
                prst = conn.prepareStatement(sql);
                prst.setInt(1, nid);
                prst.setInt(2,nid);
                rs = prst.executeQuery();
                while(rs.next())
                {
                    listid.add(rs.getInt(1));
                }
                // Each statement and result set is closed inside the loop, so only the last pair
                // is still open when the finally block below runs.
                closeConnection(rs, prst);
                // Keyed by table name in a HashMap, so the second pass visits the tables in hash
                // order, not in matchAspect order. That order decides the order of the returned
                // eids.
                map.put(matchAspect.get(i).toString(), listid);
            }
        }catch (SQLException e) {
            e.printStackTrace();
        }finally{
            if(rs != null){
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if(prst != null){
                try {
                    prst.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        // Second pass: the local edge ids are translated into global edge ids.
        Iterator<Map.Entry<String, List<Integer>>> iterator = map.entrySet().iterator();
        try {
            while(iterator.hasNext())
            {
                Map.Entry<String, List<Integer>> entry = iterator.next();
                String sub_table_name = entry.getKey();
                // getIdByName uses a separate connection per table and returns 0 for a name
                // missing from the registry. In that case the queries below search
                // sub_aspect_table_index 0.
                int sub_id = getIdByName(sub_table_name);  //根据表名查询出对应的sub_id
                List<Integer> edge_id = entry.getValue();
                // ai_unindex_edge records each aspect edge by the owning table's sub_id and by its
                // edge_id inside that table.
                String sql2 = " select eid from ai_unindex_edge where sub_aspect_table_index = ? ";
                // One query runs per local edge. For example, if table sub_id 2 holds edges 4 and
                // 9, the pairs (2,4) and (2,9) are looked up, and every eid found is appended. An
                // edge with several rows adds several eids, and an edge with none adds nothing.
                for(int i=0;i<edge_id.size();i++)
                {
                    buffer = new StringBuffer();
                    buffer.append(sql2);
                    buffer.append(" and sub_id_in_table = ? ");
                    String sqlbuff = buffer.toString();
                    prst2 = conn.prepareStatement(sqlbuff);
                    prst2.setInt(1, sub_id); //设置sub_id
                    prst2.setInt(2, edge_id.get(i));  //设置该sub_id_in_table
                    rs2 = prst2.executeQuery();
                    while(rs2.next())
                    {
                        listeid.add(rs2.getInt(1));
                    }
                    closeConnection(rs2, prst2);
                }
            }
        }catch(SQLException e) {
            e.printStackTrace();
        }finally {
            if(rs2 != null){
                try {
                    rs2.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if(prst2 != null){
                try {
                    prst2.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if(buffer != null){
                buffer =null;
            }
            if(conn!=null)
            {
                conn.close();
            }
        }
        // Converts the collected Integer eids into strings in the same order; the array length
        // equals the number of eids found.
        Object[] array = listeid.toArray();
        int count2 = array.length;
        String[] returnStr = new String[count2];
        for(int i=0;i<count2;i++)
        {
            returnStr[i] = array[i].toString();
        }
        return returnStr;
    }

    /*
     * 根据表名找到该表的id
     */
    public int getIdByName(String sub_table_name)
    {
        // Returns 0 when the table name is not registered. This differs from getSubIndex, which
        // returns -1 for the same case, so callers must check the sentinel that fits the method
        // they use. Only the first matching row is read.
        IConn conn = new Conn();
        int sub_id = 0;
        PreparedStatement prst = null;
        ResultSet rs = null;
        String sql = "select sub_id from "+Index_Table_Name+" where sub_table_name = ?";
        try{
            prst = conn.prepareStatement(sql);
            prst.setString(1, sub_table_name);
            rs = prst.executeQuery();
            if(rs.next())
            {
                sub_id = rs.getInt(1);
            }
        }catch(SQLException e)
        {
            e.printStackTrace();
        }finally{
            if(rs != null){
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if(prst != null){
                try {
                    prst.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if(conn!=null)
            {
                conn.close();
            }
        }
        return sub_id;
    }

    /**
     * 通过切面的别名，寻找切面的表名
     * @param aspectName
     * @return
     */
    public static String getTableNameByAlias(String aspectName)
    {
        // Returns null when the alias is not registered or the query fails. With duplicate aliases
        // the last row read wins.
        IConn conn = new Conn();
        String tableName = null;
        PreparedStatement prst = null;
        ResultSet rs = null;
        String sql = " select sub_table_name from "+Index_Table_Name+" where alias = ? ";
        try {
            prst = conn.prepareStatement(sql);
            prst.setString(1, aspectName);
            rs = prst.executeQuery();
            while(rs.next())
            {
                tableName = rs.getString(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }finally{
            if(rs != null){
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if(prst != null){
                try {
                    prst.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if(conn!=null)
            {
                conn.close();
            }
        }
        return tableName;
    }

    /**
     * Returns the empty string for an unknown id or a failed query, unlike getTableNameByAlias,
     * which returns null. The id is written into the SQL as a quoted literal.
     */
    public static String getTableName(int id) {

        String name = "";

        IConn conn = new Conn();
        ResultSet rs = null;
        String sql = new StringBuilder("select sub_table_name from ")
                .append(Index_Table_Name)
                .append(" where ")
                .append("sub_id='")
                .append(id)
                .append("'").toString();


        try {

            rs = conn.executeQuery(sql);

            while (rs.next()) {
                name = rs.getString(1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != rs) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
            if (null != conn) {
                conn.close();
            }
        }

        return name;
    }

    /**
     * 查询返回所有切面（表名）
     */
    public List<String> listAspectName() {
        // Lists every registered edge table name in the order the database returns, with no
        // sorting. It reads through getCurrentConn() and closes that connection afterwards.
        List<String> aList = new ArrayList<String>();

        IConn conn = this.getCurrentConn();
        ResultSet rs = null;
        String sql = new StringBuilder("select sub_table_name from ")
                .append(Index_Table_Name)
                .toString();
        try {
            rs = conn.executeQuery(sql);
            while (rs.next()) {
                String aname = rs.getString(1);
                aList.add(aname);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != rs) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
            if (null != conn) {
                conn.close();
            }
        }
        return aList;
    }

    /**
     * Builds a map from sub_id to edge table name over the whole registry. getAspectIDArray reads
     * its key set.
     */
    public Map<Integer, String> getAspectNameMap() {
        Map<Integer, String> aspectNameMap = new HashMap<Integer, String>();

        IConn conn = this.getCurrentConn();
        ResultSet rs = null;
        String sql = new StringBuilder("select sub_id, sub_table_name from ")
                .append(Index_Table_Name)
                .toString();
        try {
            rs = conn.executeQuery(sql);
            while (rs.next()) {
                int sub_id = rs.getInt(1);
                String name = rs.getString(2);
                aspectNameMap.put(sub_id, name);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != rs) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
            if (null != conn) {
                conn.close();
            }
        }
        return aspectNameMap;
    }

    /**
     * 通过传入的SubAspect对象，新增记录
     */
    public boolean addAspect(SubAspect asp) {
        // Delegates to the two-argument overload on a connection it obtains itself and closes once
        // the insert finishes.
        IConn conn = this.getCurrentConn();
        boolean flag=addAspect(asp, conn);
        closeConnection(conn);
        return flag;
    }

    /**
     * Inserts alias, table name, class, relation id, group and dimension from asp; sub_id is left
     * for the database to assign. The result is true only when at least one row was written. An
     * SQL error returns false and leaves conn open for the caller.
     */
    public boolean addAspect(SubAspect asp, IConn conn) {
        boolean flag = false;
        PreparedStatement ps = null;
        String sql = new StringBuilder("insert into ")
                .append(Index_Table_Name)
                .append("(alias,sub_table_name,class,relation_id,pos_group_id,dimension) values(?,?,?,?,?,?)")
                .toString();

        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, asp.getAlias());
            ps.setString(2, asp.getSubTableName());
            ps.setString(3, asp.getClassName());
            ps.setInt(4,asp.getRelationId());
            ps.setInt(5, asp.getGroupId());
            ps.setInt(6, asp.getDimension());
            flag = ps.executeUpdate() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != ps) {
                    ps.close();
                }
            } catch (SQLException e) {
            }
        }
        return flag;
    }

    /**
     * 检查表名为tableName的切面是否存在
     */
    public boolean checkAspectExist(String tableName) {
        // True as soon as at least one registry row has this table name. A query error leaves the
        // result false, which addAspect reads as "not registered".
        boolean flag = false;

        IConn conn = this.getCurrentConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = new StringBuilder("select * from ")
                .append(Index_Table_Name)
                .append(" where ")
                .append("sub_table_name=?")
                .toString();
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, tableName);
            rs = ps.executeQuery();
            while (rs.next()) {
                flag = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != rs) {
                    rs.close();
                }

                if (null != ps) {
                    ps.close();
                }
            } catch (SQLException e) {
            }
            if (null != conn) {
                conn.close();
            }
        }
        return flag;
    }

    /**
     * 创建表名为tableName的切面
     */
    public int createAspect(String tableName) {
        // Creates the edge table on a connection obtained here and closes that connection
        // afterwards; the result is the same as the two-argument overload's.
        IConn conn = this.getCurrentConn();
        int result=createAspect(tableName, conn);
        closeConnection(conn);
        return result;
    }

    /**
     * 创建表名为tableName的切面
     */
    public int createAspect(String tableName,IConn conn) {

        // Stays -1 only when preparing or running the CREATE TABLE throws; otherwise it holds
        // executeUpdate's count.
        int result = -1;

        // The constraint suffix drops the first "ai_aspect_" occurrence and any later ones. For
        // example, "ai_aspect_friend" gives "friend", and the constraints become fk_c_idx_friend
        // and fk_p_idx_friend. A name without the prefix is used whole.
        String fk = tableName.replace("ai_aspect_", "");

        // edge_id is the per-table edge number that findAllEdgeByNode and getSubIDInTable read
        // back. parent_uid and child_uid must name existing ai_unindex_node rows, and on delete
        // cascade removes a node's edges with it. desc is backquoted because DESC is an SQL
        // keyword.
        String sql = new StringBuilder("create table ")
                .append(quoteIdentifier(tableName)).append("(")
                .append("edge_id          int(10) auto_increment primary key,")
                .append("direction        varchar(10)       null,")
                .append("parent_uid       int(10)           not null,")
                .append("parent_attribute int(10) default 0 null,")
                .append("parent_weight    int(10) default 0 null,")
                .append("child_uid        int(10)           not null,")
                .append("child_attribute  int(10) default 0 null,")
                .append("child_weight     int(10) default 0 null,")
                .append("comments         varchar(200)      null,")
                .append(" `desc`          varchar(5000)     null,")
                .append("constraint ").append(quoteIdentifier("fk_c_idx_" + fk)).append(" foreign key (child_uid) references ai_unindex_node (nid) on delete cascade,")
                .append("constraint ").append(quoteIdentifier("fk_p_idx_" + fk)).append(" foreign key (parent_uid) references ai_unindex_node (nid) on delete cascade)")
                .toString();
        PreparedStatement ps = null;

        try {
            ps = conn.prepareStatement(sql);
            result = ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != ps) {
                    ps.close();
                }
            } catch (SQLException e) {
            }
        }

        return result;
    }

    /**
     * 查询返回所有切面（表名）
     */
    public List<String> listAllAspectName() {

        // Runs the same query as listAspectName but on a fresh Conn, and closes it.
        // matchAspectByNid reads its list.
        IConn conn = new Conn();
        List<String> aspectName = new ArrayList<String>();
        String sql = new StringBuilder("select sub_table_name from ")
                .append(Index_Table_Name).toString();
        ResultSet rs = null;
        try {
            rs = conn.executeQuery(sql);
            while (rs.next()) {
                aspectName.add(rs.getString(1));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.close();
            }
        }
        return aspectName;
    }

    /*
     * 在所有切面中找到该节点的出现在父亲节点或者孩子节点的那些表
     * */
    public List<String> matchAspectByNid(int nid) {

        // Runs one count(*) per registered aspect table and keeps the tables with at least one
        // edge touching nid as parent or child. The result follows the registry list's order, with
        // no duplicates unless a table name is registered twice.
        IConn conn = new Conn();
        StringBuffer buffer = null;
        PreparedStatement prst = null;
        ResultSet rs = null;
        List<String> matchedAspectName = new ArrayList<String>();
        // Fetched on its own connection before the loop, so the count queries below see the
        // registry as it was at this moment.
        List<String> aspectName = listAllAspectName();
        try {
            String sql = "select count(*) from ";
            for (int i = 0; i < aspectName.size(); i++) {
                buffer = new StringBuffer();
                String bufferSql = null;
                buffer.append(sql);
                buffer.append(quoteIdentifier(aspectName.get(i)));
                buffer.append(" where parent_uid = ? or child_uid = ?");

                bufferSql = buffer.toString();
                prst = conn.prepareStatement(bufferSql);
                prst.setInt(1, nid);
                prst.setInt(2, nid);
                rs = prst.executeQuery();
                while (rs.next()) {
                    if (rs.getInt(1) > 0) {
                        matchedAspectName.add(aspectName.get(i));
                    }
                }
                // Each statement is closed inside the loop; the finally block only covers the pair
                // left over from the last or failed iteration.
                closeConnection(rs, prst);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (prst != null) {
                try {
                    prst.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (buffer != null) {
                buffer = null;
            }
            if (conn != null) {
                conn.close();
            }
        }

        return matchedAspectName;
    }

    /*
     * 根据节点id找到匹配的切面id
     */
    public String[] findAllAspectByNode(int nid) {

        // The result lines up with matchAspectByNid's list: entry i holds the sub_id of table i as
        // a string. An entry stays null if that table has since left the registry, and the last
        // sub_id is kept when a name is registered twice.
        IConn conn = this.getCurrentConn();
        PreparedStatement prst = null;
        ResultSet rs = null;
        List<String> matchedAspectName = matchAspectByNid(nid);
        int count = matchedAspectName.size();
        String[] returnStr = new String[count];
        try {
            for (int i = 0; i < count; i++) {
                String sql = " select sub_id from " + Index_Table_Name + " where sub_table_name = ? ";
                prst = conn.prepareStatement(sql);
                prst.setString(1, matchedAspectName.get(i));
                rs = prst.executeQuery();
                while (rs.next()) {
                    returnStr[i] = String.valueOf(rs.getInt(1));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (prst != null) {
                try {
                    prst.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.close();
            }
        }
        return returnStr;
    }

    /**
     * 查询系统中所有切面的属性
     */
    public List<SubAspect> listAspect() {
        // Loads every registry row through setValueFromRS on a fresh connection, which it closes
        // before returning.
        List<SubAspect> aList = new ArrayList<SubAspect>();

        IConn conn = new Conn();
        String sql = new StringBuilder("select * from ")
                .append(Index_Table_Name).toString();
        ResultSet rs = null;

        try {
            rs = conn.executeQuery(sql);
            while (rs.next()) {
                aList.add(setValueFromRS(rs));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != rs) {
                    rs.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (null != conn) {
                conn.close();
            }
        }
        return aList;
    }

    /**
     * 根据提供的subID获得对应对应的sub信息
     * @param subIDs 子索引ID组SQL
     * @return 对应的子索引信息
     */
    public List<SubAspect> listAspect(List<Integer> subIDs,IConn conn) {
        // Rows come back in database order, not in subIDs order, and ids with no row are simply
        // absent. Only the result set is closed; conn is left to the caller.
        List<SubAspect> aList = new ArrayList<SubAspect>();
        String sql = new StringBuilder("select * from ")
                .append(Index_Table_Name)
                .append(" where sub_id in (")
                .append(StrUtil.joinSQLInStr(subIDs))
                .append(")")
                .toString();
        ResultSet rs = null;

        try {
            rs = conn.executeQuery(sql);
            while (rs.next()) {
                aList.add(setValueFromRS(rs));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeConnection(rs);
        }
        return aList;
    }

    /**
     * 根据提供的subID获得对应的子索引名称
     * @param subIDs 子索引ID组SQL
     * @param conn connection
     * @return 对应的子索引名称
     */
    public List<String> listAspectNames(List<Integer> subIDs,IConn conn) {
        // Same id filter and ordering as listAspect(List,IConn), but it returns only table names.
        // conn stays open.
        List<String> aList = new ArrayList<String>();
        String sql = new StringBuilder("select sub_table_name from ")
                .append(Index_Table_Name)
                .append(" where sub_id in (")
                .append(StrUtil.joinSQLInStr(subIDs))
                .append(")")
                .toString();
        ResultSet rs = null;
        try {
            rs = conn.executeQuery(sql);
            while (rs.next()) {
                aList.add(rs.getString(1));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeConnection(rs);
        }
        return aList;
    }

    /**
     * 根据提供的subID获得对应的子索引的别名
     * @param subIDs 子索引ID组SQL
     * @param conn connection
     * @return 对应的子索引别名
     */
    public List<String> listAspectAlias(List<Integer> subIDs,IConn conn) {
        // Returns the aliases of the given sub_ids in database order. conn stays open.
        List<String> aList = new ArrayList<String>();
        String sql = new StringBuilder("select alias from ")
                .append(Index_Table_Name)
                .append(" where sub_id in (")
                .append(StrUtil.joinSQLInStr(subIDs))
                .append(")")
                .toString();
        ResultSet rs = null;
        try {
            rs = conn.executeQuery(sql);
            while (rs.next()) {
                aList.add(rs.getString(1));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeConnection(rs);
        }
        return aList;
    }

    /**
     * 通过提供的关系类型，获取对应类型的别名
     * @param relations 提供的关系类型
     * @return 返回对应的别名
     */
    public List<String> listAspectAliasByRelationType(Collection<Integer> relations,IConn conn){
        // Selects by relation type, not by sub_id. Every aspect sharing a given relation id adds
        // its alias, so one relation can yield several aliases. The collection is copied into an
        // ArrayList before it is joined into the IN list.
        List<String> aList = new ArrayList<String>();
        String sql = new StringBuilder("select alias from ")
                .append(Index_Table_Name)
                .append(" where relation_id in (")
                .append(StrUtil.joinSQLInStr(new ArrayList<Integer>(relations)))
                .append(")")
                .toString();
        ResultSet rs = null;
        try {
            rs = conn.executeQuery(sql);
            while (rs.next()) {
                aList.add(rs.getString(1));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeConnection(rs);
        }
        return aList;
    }

    /**
     * 获取所有的子索引的别名
     * @return 别名集合
     */
    public List<String> listAspectAlias() {
        // Lists all aliases over a connection opened here, and closes the result set and the
        // connection together.
        IConn conn = new Conn();
        List<String> aList = new ArrayList<String>();
        String sql = new StringBuilder("select alias from ")
                .append(Index_Table_Name).toString();
        ResultSet rs = null;

        try {
            rs = conn.executeQuery(sql);
            while (rs.next()) {
                aList.add(rs.getString(1));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeConnection(rs,conn);
        }
        return aList;
    }

    /**
     * 用于创建SubAspect对象的属性
     */
    private SubAspect setValueFromRS(ResultSet rs) throws SQLException {
        // Reads columns by name, so the result set must contain them, as select * does. Alias and
        // relation_id are not copied, so objects built here keep their default alias and
        // relationId.
        SubAspect aspect = new SubAspect();
        aspect.setSubId(rs.getInt("sub_id"));
        aspect.setSubTableName(rs.getString("sub_table_name"));
        aspect.setDimension(rs.getInt("dimension"));
        aspect.setGroupId(rs.getInt("pos_group_id"));
        aspect.setClassName(rs.getString("class"));
        return aspect;
    }

    public String getRelation_chinese() {
        return relation_chinese;
    }

    public void setRelation_chinese(String relation_chinese) {
        this.relation_chinese = relation_chinese;
    }

    /**
     * True when at least one edge runs from parent_id to child_id in that table. The match follows
     * direction: asking for (2,5) does not match a row with parent 5 and child 2. The method opens
     * and closes its own connection.
     */
    public boolean isLineExist(int parent_id,int child_id,String tableName){
        boolean flag = false;
        IConn conn = new Conn();
        String sql = new StringBuilder("select * from ").append(quoteIdentifier(tableName)).append(" where parent_uid=? and child_uid=?").toString();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            ps = conn.prepareStatement(sql);
            ps.setInt(1, parent_id);
            ps.setInt(2, child_id);
            rs = ps.executeQuery();
            while(rs.next()){
                flag = true;
            }
        }catch(SQLException e){
            e.printStackTrace();
        }finally{

            if(null!=conn) {
                conn.close();
                conn=null;
            }
        }
        return flag;
    }

    /**
     * 查看是否存在父子关系，存在，则返回子索引的边ID，否则，返回-1
     * @param parent_id
     * @param child_id
     * @param tableName
     * @param conn
     * @return
     */
    public int getSubIDInTable(int parent_id,int child_id,String tableName,IConn conn){
        // Returns the local edge_id for the directed pair, or -1 when there is none or the query
        // fails. When several edges share the pair, the last one read is returned. conn stays
        // open.
        boolean flag = false;
        String sql = new StringBuilder("select edge_id from ").append(quoteIdentifier(tableName)).append(" where parent_uid=? and child_uid=?").toString();
        PreparedStatement ps = null;
        ResultSet rs = null;
        int edgeID=-1;
        try{
            ps = conn.prepareStatement(sql);
            ps.setInt(1, parent_id);
            ps.setInt(2, child_id);
            rs = ps.executeQuery();
            while(rs.next()){
                edgeID=rs.getInt(1);
            }
        }catch(SQLException e){
            e.printStackTrace();
        }finally{
            if(rs != null){
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if(ps != null){
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return edgeID;
    }

    /**
     * 获取所有的切面的ID
     * @return 所有切面的切面ID
     */
    public static Integer[] getAspectIDArray() {
        // A fresh instance reads the registry, so the result never depends on this object's
        // fields. The ids are sorted ascending; for example, keys {7,2,5} give [2,5,7].
        Set<Integer> aspectIDSet = new SubAspect().getAspectNameMap().keySet();
        Integer[] aspectIDs = new Integer[aspectIDSet.size()];
        aspectIDSet.toArray(aspectIDs);
        Arrays.sort(aspectIDs);
        return aspectIDs;
    }

    /**
     * 获取所有会通过子索引关联的边端点信息
     * @return
     */
    public Set<Integer[]> getAllLineEnds(){
        // Collects the edge ends from every registered aspect table. Integer[] compares by
        // identity, so two arrays with equal contents are both kept in the set.
        Set<Integer[]> lineEndIDSet=new HashSet<Integer[]>();
        List<String> aspectList=new SubAspect().listAspectName();
        if(_DEBUG_4) System.out.println("[DEBUG-4] aspectList@getAllLineEnds : "+aspectList);
        for (String table : aspectList) {
            lineEndIDSet.addAll(BaseAspect.getLinesByAspect(table,0,-1));
            if(_DEBUG_5) System.out.println("[DEBUG-5] lineEndIDSet size@getAllLineEnds : "+lineEndIDSet.size());
        }
        return lineEndIDSet;
    }

    /**
     * 给定Node id，基于子索引上的关系，获取所有关联关系上的邻居节点
     * @param nid node节点ID
     * @return nid的所有关联关系下的邻居节点信息
     */
    public Set<Integer> getAssociatedNeighborsById(int nid){
        // Flattens the parent and child sets into one set. Removing nid again keeps the node
        // itself out even if one of its edges loops back to it.
        Set<Integer> neighbors=new HashSet<Integer>();
        Pair<Collection<Integer>, Collection<Integer>> neighborPair = getParentChildAssociatedNeighborsById(nid);
        neighbors.addAll(neighborPair.getLeft());
        neighbors.addAll(neighborPair.getRight());
        neighbors.remove(nid);
        return neighbors;
    }

    /**
     * 给定Node id，基于子索引上的关系，获取所有关联关系上的父亲和孩子节点
     * @param nid node节点ID
     * @return nid的所有关联关系下的父亲和孩子节点节点信息
     */
    public Pair<Collection<Integer>,Collection<Integer>> getParentChildAssociatedNeighborsById(int nid){
        // For each sub id that UniNode.getSubIDs returns for nid, the matching edge table is read
        // and its parents and children are merged. The sets are deduplicated across tables.
        Set<Integer> parentNeighbors=new HashSet<Integer>();
        Set<Integer> childNeighbors=new HashSet<Integer>();
        UniNode uniNode=new UniNode();
        IConn conn=new Conn();
        List<Integer> subIDs=uniNode.getSubIDs(nid, conn);
        for (Integer id : subIDs) {
            // getTableName opens its own connection per id, apart from conn. An unknown id yields
            // "", and the query on that name then fails, is printed, and adds nothing.
            String table=getTableName(id);
            Pair<Collection<Integer>, Collection<Integer>> neighborRelations = getParentChildNeighborNids(nid,table,conn);
            parentNeighbors.addAll(neighborRelations.getLeft());
            childNeighbors.addAll(neighborRelations.getRight());
        }
        BaseIndex.closeConnection(conn);
        // A self-loop edge from nid to nid lands in the child set in getParentChildNeighborNids,
        // so both sets drop nid here.
        parentNeighbors.remove(nid);
        childNeighbors.remove(nid);
        return new ImmutablePair<Collection<Integer>, Collection<Integer>>(parentNeighbors,childNeighbors);
    }

    /**
     * 给定Node id，基于切面的关系，获取所有关联关系上的邻居节点
     * @param nid node节点ID
     * @return nid的所有关联关系下的邻居节点信息
     */
    public Set<Integer> getStructuralNeighborsById(int nid){
        // Structural neighbours come solely from UniHash.findNeighbors; no aspect table is read
        // here.
        UniHash uniHash=new UniHash();
        return uniHash.findNeighbors(nid);
    }

    /**
     * 给定Node id，基于切面的关系，获取所有关联关系上的父亲和孩子节点
     * @param nid node节点ID
     * @return nid的所有关联关系下的父亲和孩子节点信息
     */
    public Pair<Collection<Integer>, Collection<Integer>> getParentChildStructuralNeighborsById(int nid){
        UniHash uniHash=new UniHash();
        return uniHash.findParentChildNeighbors(nid);
    }

    /**
     * 给定节点id，获取所有的子索引和切面关系上的结构信息
     * @param nid 节点id
     * @return 该中心id的所有的邻居信息
     */
    public Set<Integer> getNeighborsById(int nid){
        // Merges the associated and structural neighbours into the set returned by
        // getAssociatedNeighborsById, which is a fresh HashSet, so adding to it changes nothing
        // else. nid is removed again in case the structural side included it.
        Set<Integer> associatedNeighbor = getAssociatedNeighborsById(nid);
        Set<Integer> structuralNeighbor = getStructuralNeighborsById(nid);
        associatedNeighbor.addAll(structuralNeighbor);
        associatedNeighbor.remove(nid);
        return associatedNeighbor;
    }
    /**
     * 给定Node id，基于切面和子索引的关系，获取所有关联关系上的父亲和孩子节点
     * @param nid node节点ID
     * @return nid的所有关联关系下的父亲和孩子节点信息
     */
    public Pair<Collection<Integer>, Collection<Integer>> getParentChildNeighborsById(int nid){
        // Keeps parents and children apart across both sources. A node that is a parent in one
        // relation and a child in another appears in both sets.
        Set<Integer> parentNeighbors=new HashSet<Integer>();
        Set<Integer> childNeighbors=new HashSet<Integer>();
        Pair<Collection<Integer>, Collection<Integer>> associatedNeighbors = getParentChildAssociatedNeighborsById(nid);
        Pair<Collection<Integer>, Collection<Integer>> structuralNeighbors = getParentChildStructuralNeighborsById(nid);
        parentNeighbors.addAll(associatedNeighbors.getLeft());
        parentNeighbors.addAll(structuralNeighbors.getLeft());
        childNeighbors.addAll(associatedNeighbors.getRight());
        childNeighbors.addAll(structuralNeighbors.getRight());
        return new ImmutablePair<Collection<Integer>, Collection<Integer>>(parentNeighbors,childNeighbors);
    }

    /**
     * 给定Node id，获取所有的孩子节点和父亲节点
     * @param nid 节点ID
     * @param conn 连接
     * @return 该节点的所有孩子和父亲节点
     */
    public Set<Integer> getNeighborNids(int nid, String table, IConn conn){
        // Flattens the parent and child sets for one table into one set. The caller's connection
        // stays open.
        Pair<Collection<Integer>, Collection<Integer>> parentChildPair = getParentChildNeighborNids(nid,table,conn);
        Set<Integer> result=new HashSet<Integer>();
        result.addAll(parentChildPair.getLeft());
        result.addAll(parentChildPair.getRight());
        return result;
    }

    /**
     * 给定Node id，获取所有的孩子节点和父亲节点
     * @param nid 节点ID
     * @param conn 连接
     * @return 该节点的所有孩子和父亲节点
     */
    public Pair<Collection<Integer>, Collection<Integer>> getParentChildNeighborNids(int nid,String table,IConn conn){
        // Sorts each edge touching nid by which end nid is on. For nid 3, a row (3,8) adds 8 to
        // the children and a row (5,3) adds 5 to the parents; a self-loop (3,3) adds 3 to the
        // children. Only the result set and statement are closed, and an SQL error returns
        // whatever was read so far.
        PreparedStatement ps=null;
        ResultSet rs=null;
        String sql=new StringBuilder("select parent_uid, child_uid from ")
                .append(quoteIdentifier(table))
                .append(" where parent_uid=? or child_uid=?").toString();
        Set<Integer> neighborsParent=new HashSet<Integer>();
        Set<Integer> neighborsChild=new HashSet<Integer>();
        try{
            ps=conn.prepareStatement(sql);
            ps.setInt(1,nid);
            ps.setInt(2,nid);
            rs=ps.executeQuery();
            while(rs.next()){
                int parentUid=rs.getInt(1);
                int childUid=rs.getInt(2);
                if(nid==parentUid)
                    neighborsChild.add(childUid);
                else
                    neighborsParent.add(parentUid);
            }
        }catch(SQLException e){
            e.printStackTrace();
        }finally {
            BaseIndex.closeConnection(rs, ps);
        }
        return new ImmutablePair<Collection<Integer>, Collection<Integer>>(neighborsParent,neighborsChild);
    }

    /**
     * 将名称作为带反引号的标识符写入SQL
     */
    private static String quoteIdentifier(String name) {
        // Wraps the name in backquotes and doubles any backquote inside it, so "a`b" becomes
        // "`a``b`". A null name throws NullPointerException.
        return "`" + name.replace("`", "``") + "`";
    }



}
