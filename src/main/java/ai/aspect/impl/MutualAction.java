/*
 * Binds aspect edges to the ai_aspect_mutual_action table at index 7, built from two uids or two
 * vertices, or loaded from a stored row by edge_id through init.
 */
package ai.aspect.impl;

import ai.aspect.BaseAspect;
import ai.vertex.BaseVertex;

public class MutualAction extends BaseAspect{

	private static final String Table_Name="ai_aspect_mutual_action";
	private static int Table_Index=7;

	public MutualAction(int pUid, int cUid, String direct){
		super(pUid, cUid, direct);
		bind(Table_Name,Table_Index);
	}
	
	public MutualAction(BaseVertex parent, BaseVertex child, String direct){
		super(parent, child, direct);
		bind(Table_Name,Table_Index);
	}
	
	public MutualAction(int edge_id){
		super(Table_Name, Table_Index);
		init(edge_id);
	}


}
