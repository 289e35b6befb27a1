package ai.aspect.impl;

import ai.aspect.BaseAspect;

public class AssemblyPart extends BaseAspect{

	private static final String Table_Name="ai_aspect_assembly_part";
	private static int Table_Index=3;
	
	// When create a new AssemblyPart Item, can use this new method.
	public AssemblyPart() {
		super(Table_Name,Table_Index);
	}
	
	/**
	 * Binds this class's table, then loads the row for edge_id through init.
	 */
	public AssemblyPart(int edge_id) {
		super(Table_Name,Table_Index);
		init(edge_id);
	}
	


}
