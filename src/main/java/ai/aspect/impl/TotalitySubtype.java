package ai.aspect.impl;

import ai.aspect.BaseAspect;
import ai.core.AiGlobalCore;
import ai.dao.IConn;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.exception.FieldException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/* 总量子类型关系 */
public class TotalitySubtype extends BaseAspect {
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	static {
		if (AiGlobalCore._DEBUG_LEVEL >= 5) _DEBUG_5 = true;
		if (AiGlobalCore._DEBUG_LEVEL >= 4) _DEBUG_4 = true;
		if (AiGlobalCore._DEBUG_LEVEL >= 3) _DEBUG_3 = true;
		if (AiGlobalCore._DEBUG_LEVEL >= 2) _DEBUG_2 = true;
		if (AiGlobalCore._DEBUG_LEVEL >= 1) _DEBUG_1 = true;
	}

	private static final String Table_Name = "ai_aspect_totality_subtype";
	private static int Table_Index = AiGlobalCore.AR_TOTALITY_SUBTYPE;

	public TotalitySubtype() {
		super(Table_Name, Table_Index);
	}

	public TotalitySubtype(int edge_id) {
		super(Table_Name, Table_Index);
		this.init(edge_id);
	}

	@Override
	public int saveToLocal(IConn cs) throws FieldException {
		int result = -1;
		return result;
	}

	/** 只对已知节点取子到父方向的边，并按uid缓存结果。 */
	private static final int _CACHE_SIZE = 20480;
	private static Set<Integer> nodesMap = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
	private static Map<Integer, Collection<EdgeData>> edgesMap = Collections.synchronizedMap(new WeakHashMap<>(_CACHE_SIZE));
	@Override
	public Collection<EdgeData> getEdges(int uid) {
		Collection<EdgeData> result = new ArrayList<>();
		if(nodesMap==null || nodesMap.size()==0) nodesMap.addAll(getNodes());
		if(nodesMap.contains(uid)) {
			if(edgesMap.containsKey(uid)) {
				result = edgesMap.get(uid);
			} else {
				result = super.getEdges(uid, EdgeDirection.CHILD_TO_PARENT);
				edgesMap.put(uid, result);
			}
		}
		return result;
	}
}
