/*
 * Represents a message node stored in ai_node_message and resolves the aspects attached to it. The
 * constructors load the node either by node_id or by name. getAspects takes a comma-separated
 * string of sub aspect table indexes, turns each into a SubAspect, finds the edge row in that
 * table whose parent_uid or child_uid equals this node's uid, and instantiates the aspect class by
 * reflection through its int constructor. getAspectByTable_index does the same instantiation for
 * an id the caller already knows. The remaining private helpers delegate lookups to UniNode and
 * UniEdge.
 */
package ai.vertex.node.impl;

import ai.aspect.BaseAspect;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubAspect;
import ai.index.subindex.impl.SubNode;
import ai.index.unindex.impl.UniEdge;
import ai.index.unindex.impl.UniNode;
import ai.vertex.IVertex;
import ai.vertex.node.BaseNode;

import java.lang.reflect.Constructor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class Message extends BaseNode implements IVertex {
	public final static String Table_Name = "ai_node_message";

	/**
	 * Static and starts at 10, but the node_id constructor overwrites it for every caller.
	 */
	public static int sub_node_table_index = 10;

	/**
	 * Sets name and desc from the row with this node_id. If no row exists they are not set, and if
	 * several rows exist the last one wins.
	 */
	public Message(int node_id) {
		setNode_id(node_id);
		IConn conn = new Conn();

		String sql = "select `name`, `desc` from " + Table_Name
				+ " where node_id=" + node_id;
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				setName(rs.getString("name"));
				setDesc(rs.getString("desc"));

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, conn);
		}
		sub_node_table_index = this.getSubIndex();

	}

	/**
	 * Looks the node up by exact name and takes node_id and desc from the last matching row; with
	 * no match the node id is never set.
	 */
	public Message(String name) {
		setName(name);
		IConn conn = new Conn();
		String sql = "select node_id, `desc` from " + Table_Name
				+ " where name=?";
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				setNode_id(rs.getInt(1));
				setDesc(rs.getString(2));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}
		this.getSubIndex();

	}

	/* (non-Javadoc)
	 * @see ai.vertex.node.BaseNode#saveToLocal(ai.dao.IConn)
	 */
	@Override
	protected int saveToLocal(IConn conn) {
		// Delegates the insert to DefaultNodeImpl.saveToLocalDefault with this class's table name.
		return DefaultNodeImpl.saveToLocalDefault(conn, Table_Name, this);
	}

	@Override
	public int getSubIndex() {


			return SubNode.getSubIndex(Table_Name);

	}

	private String getSubAspectTableIndex(String name) {
		UniNode unnode = new UniNode();
		return unnode.getSubAspectIndex(name);
	}
	@Override
	public String getSubAspectTableIndex(int sub_node_table_index, int sub_id) {
		UniNode unnode = new UniNode();
		return unnode.getSubAspectTableIndex(sub_node_table_index,sub_id);
	}

	/**
	 * Example: "3,5" gives SubAspect(3) and SubAspect(5), and "7" gives SubAspect(7). A null or
	 * empty string returns an empty list before any lookup.
	 */
	public List<BaseAspect> getAspects(String sub_aspect_table_index) {
		List<BaseAspect> aspectList = new ArrayList<BaseAspect>();
		List<SubAspect> aspect_tables = new ArrayList<SubAspect>();
		if (sub_aspect_table_index == null || sub_aspect_table_index.isEmpty())
			return aspectList;
		else {
			int sub_aspect_id = 0;
			if (sub_aspect_table_index.indexOf(",") != -1) {
				// Integer.parseInt throws NumberFormatException on an empty or non-numeric part,
				// such as the empty middle entry in "1,,2". That exception is not caught here.
				String[] subidsStr = sub_aspect_table_index.split(",");
				for (int i = 0; i < subidsStr.length; i++) {
					aspect_tables.add(new SubAspect(Integer.parseInt(subidsStr[i])));
				}
			} else {
				sub_aspect_id = Integer.parseInt(sub_aspect_table_index);
				aspect_tables.add(new SubAspect(sub_aspect_id));
			}

		}
		// One entry is added per table, and an entry can be null when the lookup or reflection
		// fails.
		for (SubAspect aspect : aspect_tables)
			aspectList.add(getAspects(aspect.getSubTableName(), getUid()));
		return aspectList;
	}

	/**
	 * 根据 uid 在 aspect 表中查询边，并实例化对应的 aspect
	 * 
	 * @return
	 */
	public BaseAspect getAspects(String sub_aspect_table, int uid) {
		// Returns null if anything fails: the query, the class lookup, the constructor lookup or
		// the instantiation.
		BaseAspect result = null;
		IConn conn = new Conn();

		// The table name is quoted as an identifier, and uid is concatenated as an int.
		String sql = "select edge_id from " + quoteIdentifier(sub_aspect_table)
				+ " where parent_uid=" + uid + " or child_uid=" + uid;
		int edge_id = -1;
		try {
			ResultSet rs = conn.executeQuery(sql);

			// If several edges match, the last edge_id read is used. With no match, edge_id stays
			// -1 and is still passed to the constructor.
			while (rs.next()) {
				edge_id = rs.getInt(1);
			}
			System.out.println("subindex_node:" + edge_id);
			// The SubAspect is rebuilt from the index that SubAspect.getSubIndex gives for the
			// table name; its class name then decides which aspect type is created.
			SubAspect aspect = new SubAspect(SubAspect.getSubIndex(sub_aspect_table));

			System.out.println("aspect.getClassName():"
					+ aspect.getClassName());
			// The named class must have a public constructor taking a single int; otherwise
			// getConstructor throws and the result stays null.
			Class clazz = Class.forName(aspect.getClassName());
			// 创建特定参数的构造函数
			Constructor constructor = clazz.getConstructor(int.class);
			// 使用 newInstance 实例化对象
			result = (BaseAspect) constructor.newInstance(edge_id);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}
		return result;
	}

	/**
	 * Does the same reflective instantiation as getAspects, but takes the table index and the row
	 * id directly, with no database query here.
	 */
	public BaseAspect getAspectByTable_index(int sub_aspect_table_index,
			int sub_id_intable) {
		BaseAspect result = null;
		SubAspect aspect = new SubAspect(sub_aspect_table_index);
		System.out
				.println("aspect.getClassName():" + aspect.getClassName());

		try {
			Class clazz = Class.forName(aspect.getClassName());
			// 创建特定参数的构造函数
			Constructor constructor = clazz.getConstructor(int.class);
			// 使用 newInstance 实例化对象
			result = (BaseAspect) constructor.newInstance(sub_id_intable);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * 根据子表索引和子表 id 找 edge 的 uid
	 * 
	 * @param sub_aspect_table_index
	 * @param sub_id
	 * @return
	 */
	private int getUnindexEdge_Uid(int sub_aspect_table_index, int sub_id) {

		UniEdge uniedge = new UniEdge();
		// Returns whatever UniEdge.getEid gives for this table index and row id pair.
		return uniedge.getEid(sub_aspect_table_index, sub_id);
	}

	/**
	 * 根据 edge 的名字去找 uid
	 * 
	 * @param name
	 * @return
	 */
	private int getUnindexEdge_Uid(String name) {
		UniEdge uniedge = new UniEdge();
		return uniedge.getEidByName(name);
	}

	private int getUnindexNode_Uid(String name) {
		UniNode unnode = new UniNode();
		return unnode.getUidByName(name);
	}

	private static String quoteIdentifier(String name) {
		// Wraps the name in backticks and doubles any backtick inside it, so it reads as one
		// identifier. For example, a`b becomes `a``b`.
		return "`" + name.replace("`", "``") + "`";
	}

	/**
	 * 根据 node 的子表索引和子表 id 找 uid
	 * 
	 * @param sub_node_table_id
	 * @param sub_id
	 * @return
	 */
	private int getUnindexNode_Uid(int sub_node_table_id, int sub_id) {
		UniNode unnode = new UniNode();
		// Delegates to UniNode.getUidBySubTableIds to map the table index and row id to a uid.
		return unnode.getUidBySubTableIds(sub_node_table_id, sub_id);
	}
}
