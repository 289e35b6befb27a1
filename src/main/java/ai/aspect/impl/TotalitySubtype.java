/*
 * An aspect over table ai_aspect_totality_subtype with index AR_TOTALITY_SUBTYPE, created empty or
 * loaded by edge id, whose getEdges(uid) returns only child-to-parent edges.
 */
package ai.aspect.impl;

import ai.aspect.BaseAspect;
import ai.core.AiGlobalCore;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;

import java.util.Collection;

/* 总量子类型关系 */
public class TotalitySubtype extends BaseAspect {
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	static {
		// Each flag _DEBUG_N turns on when the global level is at least N, so level 3 sets flags 1
		// to 3 and leaves 4 and 5 false.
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


	/** 取子到父方向的边。 */
	@Override
	public Collection<EdgeData> getEdges(int uid) {
		return super.getEdges(uid, EdgeDirection.CHILD_TO_PARENT);
	}
}
