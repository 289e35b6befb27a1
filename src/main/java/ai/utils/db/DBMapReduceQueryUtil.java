/*
 * Runs per-uid lookups in parallel through a QueryContainer. For each uid it registers one mapper
 * that writes into a shared concurrent collection, and it reads that collection after the
 * container has run and closed. It also builds uid-to-position index maps for vertex lists.
 */
package ai.utils.db;

import ai.core.AiGlobalCore;
import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniHashEntry;
import ai.mr.IContainer;
import ai.mr.IMapper;
import ai.mr.container.QueryContainer;
import ai.vertex.BaseVertex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DBMapReduceQueryUtil {
	private DBMapReduceQueryUtil() {
		
	}
	public static List<BaseVertex> initVertices(Collection<Integer> nodeList) {
		// A concurrent set, because all the mappers in the container add to this one set.
		Set<BaseVertex> resultVertices = Collections.newSetFromMap(new ConcurrentHashMap<BaseVertex, Boolean>());

		try (IContainer container = new QueryContainer()) {
			for (Integer i : nodeList) {
				IMapper init = new InitVertexMapper();
	
				// 传入参数
				Map<String, Object> param = new HashMap<>();
				param.put(AiGlobalCore.UTIL_INIT_RESULT, resultVertices);
				param.put(AiGlobalCore.UTIL_INIT_UID, i);
	
				init.setParameters(param);
				container.registerMapper(init);
			}
			container.run();
		}
		// Uids with no vertex are absent from the result. The set is copied and sorted by uid
		// because its own order is unspecified.
		List<BaseVertex> result=new ArrayList<>(resultVertices);
		Collections.sort(result,new BaseVertexComparator());
		return result;
		
	}

	public static Map<Integer, String> initPlainTextDesc(Collection<Integer> nodes) {
	
		// Uids for which the mapper finds no dictionary entry have no key in this map.
		Map<Integer,String> result=new ConcurrentHashMap<>();
		try (IContainer container = new QueryContainer()) {
			for(Integer u:nodes) {
				IMapper  mapper=new InitPlainTextMapper();
				Map<String,Object> param=new HashMap<>();
				param.put(AiGlobalCore.UTIL_INIT_UID, u);
				param.put(AiGlobalCore.UTIL_INIT_RESULT, result);
				mapper.setParameters(param);
				container.registerMapper(mapper);
			}
			container.run();
		}
		return result;
	}

	/**
	 * Maps each vertex uid to its list position, so [7, 3] gives {7=0, 3=1}. A repeated uid keeps
	 * its last position.
	 */
	public static Map<Integer,Integer> uidIndexMap(List<BaseVertex> vertices){
		Map<Integer,Integer> result=new HashMap<Integer,Integer>();
		for(int i=0;i<vertices.size();i++) {
			result.put(vertices.get(i).getUid(), i);
		}
		return result;
	}
	
	public static Map<Integer,Integer> uidRawIndexMap(List<Integer> vertices){
		Map<Integer,Integer> result=new HashMap<Integer,Integer>();
		for(int i=0;i<vertices.size();i++) {
			result.put(vertices.get(i), i);
		}
		return result;
	}
	public static Map<Integer, UniHashEntry> initUniHashEntries(Collection<Integer> uids, UniHash uniHash) {
		Map<Integer, UniHashEntry> result = new ConcurrentHashMap<>();
		try (IContainer container = new QueryContainer()) {
			for (Integer i : uids) {
				IMapper mapper = new InitUniHashEntryMapper();
				Map<String, Object> param = new HashMap<>();

				// The literal key "RESULT" must match the one InitUniHashEntryMapper reads.
				param.put("RESULT", result);
				param.put(AiGlobalCore.UTIL_INIT_UID, i);
				param.put(AiGlobalCore.UNIHASH_PARAM, uniHash);
				
				mapper.setParameters(param);
				container.registerMapper(mapper);
			}
			container.run();
		}
		
		return result;
	}
}
