/*
 * Provides a static complement over integer bit masks, for callers that enumerate states from 0 up
 * to maxState.
 */
package ai.utils.core;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class BitSetUtil {
	private BitSetUtil() {
		
	}
	/**
	 * Keeps each i from 0 to maxState that contains no mask j completely. For masks {1} and
	 * maxState 3 this gives {0, 2}. A mask of 0 removes every i.
	 */
	public static Collection<Integer> complement(Collection<Integer> toComplement, int maxState){
		Set<Integer>  result=new HashSet<>();  
		for(int i=0;i<=maxState;i++) {
			boolean notComplement=true;
			for(Integer j:toComplement) {
				if((i&j)==j) {
					notComplement=false;
					break;
				}
			}
			if(notComplement) 
				result.add(i);
		}
		return result;
	}

}
