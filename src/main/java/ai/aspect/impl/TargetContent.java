/*
 * Binds an aspect to table ai_aspect_target_content at index 6. It is built either from a parent
 * vertex, child vertex and direction, or loaded by edge id through init.
 */
package ai.aspect.impl;

import ai.aspect.BaseAspect;
import ai.vertex.BaseVertex;

/**
 * 纯知识表述关系/纯文本的知识内容
 */
public class TargetContent extends BaseAspect {
	
	private static final String Table_Name = "ai_aspect_" + "target_content";
	private static int Table_Index = 6;
	
	public TargetContent(BaseVertex parent, BaseVertex child, String direct) 
	{
		super(parent,child,direct);
		this.bind(Table_Name, Table_Index);
	}

	public TargetContent(int edge_id) 
	{
		super(Table_Name, Table_Index);
		this.init(edge_id);
	}

}
