/*
 * Looks up the uids of set id sid and returns the node for each uid, cast to BaseSet, in the order
 * BitSet.getSetUids gives them.
 */
package ai.utils.bitmap;

import ai.index.unindex.impl.UniNode;
import ai.mapping.bitmap.impl.BitSet;
import ai.vertex.set.BaseSet;

import java.util.ArrayList;
import java.util.List;

public class ListSet {
	public List<BaseSet> getSetFromSid(int sid){
		List<BaseSet> result=new ArrayList<>();
		int[] uids=BitSet.getSetUids(sid);
		for(int i=0;i<uids.length;i++) {
			BaseSet bs=(BaseSet) UniNode.getUniNode(uids[i]);
			result.add(bs);
		}
		return result;
	}
}
