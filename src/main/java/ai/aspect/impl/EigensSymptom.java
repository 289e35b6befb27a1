/*
 * Binds aspect edges to the ai_aspect_target_content table at index 6, either built between two
 * vertices or loaded from a stored row by edge_id.
 */
package ai.aspect.impl;

import ai.aspect.BaseAspect;
import ai.vertex.BaseVertex;

public class EigensSymptom extends BaseAspect {

	private static final String Table_Name="ai_aspect_target_content";
	private static int Table_Index=6;
	
	
	public EigensSymptom(BaseVertex parent, BaseVertex child, String direct) {
		super(parent, child, direct);
		bind(Table_Name,Table_Index);
	}
	
	public EigensSymptom(int edge_id) {
		super(Table_Name, Table_Index);
		init(edge_id);
	}
	

}
