/*
 * Offers a static addAspect that builds a local list of six "alias" entries and returns the string
 * "-1".
 */
package ai.aspect;

import java.util.ArrayList;
import java.util.List;

public class AspectOperate{
	
	public static String addAspect(String vertexData){
		String returnStr = "-1";
		List<String> paramList = new ArrayList<String>();
		paramList.add("alias");
		paramList.add("alias");
		paramList.add("alias");
		paramList.add("alias");
		paramList.add("alias");
		paramList.add("alias");
		return returnStr;
	}
	
}
