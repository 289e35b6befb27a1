/*
 * Orders vertices by ascending uid; initVertices uses it to sort results.
 */
package ai.utils.db;

import ai.vertex.BaseVertex;

import java.util.Comparator;

public class BaseVertexComparator implements Comparator<BaseVertex> {

	@Override
	public int compare(BaseVertex o1, BaseVertex o2) {
		return Integer.compare(o1.getUid(), o2.getUid());
	}

}
