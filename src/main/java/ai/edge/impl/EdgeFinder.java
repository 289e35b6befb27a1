/*
 * Builds weighted node-to-node maps from stored edges. Raw maps key an ordered node pair to a list
 * of (left weight, direction, right weight) triples. getAllDirectWeightValues fills them either
 * from per-aspect edge tables or from the listed nodes' outgoing edges, then adds default triples
 * for neighbour pairs reported by UniHash. combineWeightMap sums triples per direction, and
 * convertWeightMap folds a raw map into a two-way adjacency map of doubles. The unfiltered build
 * is cached in a static field shared by all callers and rebuilt when UniHash reports a change.
 */
package ai.edge.impl;

import ai.core.AiGlobalCore;
import ai.dao.store.EdgeRepository;
import ai.dao.store.NodeRepository;
import ai.edge.BaseEdge;
import ai.index.subindex.impl.SubAspect;
import ai.index.unindex.impl.UniHash;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class EdgeFinder {

	/**
	 * Set once at class load from AiGlobalCore._DEBUG_LEVEL: a level of n turns on every flag
	 * numbered n or lower, so level 3 sets _DEBUG_1 through _DEBUG_3.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	private static int     _DEBUG_COUNT = 0;
	/**
	 * Sampled progress printing writes one line per _DEBUG_SAMPLE nodes; for large inputs the
	 * interval is raised so that roughly _DEBUG_BATCH lines appear.
	 */
	private static int     _DEBUG_BATCH = 16;
	private static int     _DEBUG_SAMPLE = 1024;
	static {
		if (AiGlobalCore._DEBUG_LEVEL >= 5)
			_DEBUG_5 = true;
		if (AiGlobalCore._DEBUG_LEVEL >= 4)
			_DEBUG_4 = true;
		if (AiGlobalCore._DEBUG_LEVEL >= 3)
			_DEBUG_3 = true;
		if (AiGlobalCore._DEBUG_LEVEL >= 2)
			_DEBUG_2 = true;
		if (AiGlobalCore._DEBUG_LEVEL >= 1)
			_DEBUG_1 = true;
		
		
	}
	/**
	 * Holds the last unfiltered build. The same instance is handed to callers, so changing a
	 * returned map changes the cache.
	 */
	private static Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> recordWeightMap = null; // cache 
	
	/**
	 * @function getAllWeightMap()
	 * @return Map<Integer, Map<Integer, Double>>
	 */
	public static Map<Integer, Map<Integer, Double>> getAllWeightMap() {
		// getting node relationship key/value map
		Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>>  weightMap = getAllDirectWeightValues();
		// Uses the cached unfiltered weights, so the adjacency map covers every pair found in the
		// aspect tables and in the UniHash neighbours.
		return convertWeightMap(weightMap);
	}
	
	/**
	 * @function getAllWeightMap(Collection<Integer> nodes)
	 * @param nodes
	 * @return Map<Integer, Map<Integer, Double>>
	 */
	public static Map<Integer, Map<Integer, Double>> getAllWeightMap(Collection<Integer> nodes) {
		// getting node relationship key/value map
		Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>>  weightMap = getAllDirectWeightValues(nodes);
		// Unlike the no-argument form, this rebuilds from the repositories on each call and keeps
		// only pairs whose two ends are both in nodes.
		return convertWeightMap(weightMap);
	}
	/**
	 * @function getAllWeightValues as return {EdgeDirection->DirectWeight }
	 * @return Map<Pair<Integer, Integer>, Collection<Pair<Integer, Integer>>> 
	 */
	public static Map<Pair<Integer, Integer>, Collection<Pair<Integer, Integer>>> getAllWeightValues() {
		// Covers the same pairs as getAllDirectWeightValues(), but each triple is reduced to its
		// two weights and the direction is dropped; the lists are new, so editing them leaves the
		// cache alone.
		Map<Pair<Integer, Integer>, Collection<Pair<Integer, Integer>>> result = new HashMap<>();

		Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> fullMap = getAllDirectWeightValues();
		for (Entry<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> entry : fullMap.entrySet()) {
			Collection<Pair<Integer, Integer>> value = new ArrayList<>();
			for (Triple<Integer, EdgeDirection, Integer> fv : entry.getValue()) {
				value.add(new ImmutablePair<>(fv.getLeft(), fv.getRight()));
			}
			result.put(entry.getKey(), value);
		}
		return result;
	}

	/**
	 * @function getAllDirectWeightValues
	 * @return Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>>
	 */
	public static Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> getAllDirectWeightValues() {
		UniHash uni = new UniHash();
		
		// Reuses the cached map only when UniHash reports no change; the first call always builds,
		// because the cache starts out null.
		if (!uni.isChanged() && recordWeightMap !=null) {
			return recordWeightMap;
		}

		Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> weightMap = new HashMap<>();
		// Each aspect id maps to a name. Each (id, name) pair is passed to
		// BaseEdge.getWeightByTable, and triples from several aspects pile up in one list per node
		// pair.
		Map<Integer, String> aspectMap = new SubAspect().getAspectNameMap(); // subAspects
		// duplicate map for non-linking nodes
		Map<Integer, Collection<Triple<Integer, EdgeDirection, Integer>>> reverseWeights = new HashMap<>();

		for (Integer subID : aspectMap.keySet()) {
			Map<Pair<Integer,Integer>, Triple<Integer, EdgeDirection, Integer>> edges = BaseEdge.getWeightByTable(subID, aspectMap.get(subID)); // weight by given aspect
			for (Pair<Integer, Integer> p : edges.keySet()) {
				if (!weightMap.containsKey(p)) 
					weightMap.put(p, new ArrayList<>());
				// Each triple is also filed under the pair's second id, so the default-weight step
				// below can sum the weights of the pairs ending at a node.
				weightMap.get(p).add(edges.get(p));
				// duplicate
				if (!reverseWeights.containsKey(p.getRight()))
					reverseWeights.put(p.getRight(), new ArrayList<>());
				reverseWeights.get(p.getRight()).add(edges.get(p));
			}	
		}
		
		// Search for non-linked nodes
		for (Entry<Integer, Set<Integer>> entry : uni.findAllNeighbors().entrySet()) {
			// The default weight for a node's neighbour pairs is the sum of the left weights of
			// triples ending at that node, or 1 when there are none or they sum to 0. Example:
			// incoming triples (2,->,5) and (3,<-,1) give 5.
			int totalWeight = 0;
			Collection<Triple<Integer, EdgeDirection, Integer>> surroundings = new ArrayList<>();
			if (reverseWeights.containsKey(entry.getKey())) {
				surroundings = reverseWeights.get(entry.getKey());
			}
		
			for (Triple<Integer, EdgeDirection, Integer> p : surroundings) { // using direct weight
				totalWeight += p.getLeft();
			}
			// isolated (non-linked) nodes with weight 1
			if (totalWeight == 0)
				totalWeight = 1;// default = 1
			
			for (Integer id : entry.getValue()) {
				Pair<Integer, Integer> key = new ImmutablePair<>(entry.getKey(), id);
				if (!weightMap.containsKey(key)) 
					weightMap.put(key, new ArrayList<>());
				// Adds a (w, PARENT_TO_CHILD, w) triple for each UniHash neighbour, next to any
				// triples the aspect tables already gave the same pair.
				weightMap.get(key).add(new ImmutableTriple<Integer, EdgeDirection, Integer> (totalWeight, EdgeDirection.PARENT_TO_CHILD, totalWeight)); // "from X towards Y" as default 
			}
			
		}
		// Empties the old cache before replacing it, so a map returned by an earlier call becomes
		// empty rather than stale.
		if (recordWeightMap != null)
			recordWeightMap.clear();
		recordWeightMap = weightMap;

		return recordWeightMap;
	}
	
	/**
	 * @function getAllDirectWeightValues - categorized
	 * @param category
	 * @return Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>>
	 */
	public static Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> getAllDirectWeightValues(String category) {
		// Gathers the category's node ids into a set, which drops duplicates and gives fast
		// answers to the many contains checks the filtered build makes.
		Set<Integer> nodeList = new HashSet<>();
		nodeList.addAll(new NodeRepository().findNodesByCategory(category));
		
		return getAllDirectWeightValues(nodeList);
		
	}
	
	/**
	 * @function getAllDirectWeightValues  -- getting weight
	 * @param nodes
	 * @return Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>>
	 */
	public static Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> getAllDirectWeightValues(Collection<Integer> nodes) {
		// Works in two passes: first it collects the outgoing edges of each listed node whose two
		// ends are both listed, then it adds default neighbour triples as the unfiltered build
		// does. Nothing is cached, and nodes.contains runs for every edge, so a HashSet argument
		// keeps this fast.
		UniHash uni = new UniHash();
		Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> weightMap = new HashMap<>();
		// duplicate map for non-linking nodes
		Map<Integer, Collection<Triple<Integer, EdgeDirection, Integer>>> reverseWeights = new HashMap<>();

		// edge ids already visited
		Collection<Integer> edges = new HashSet<>();
		// With more than 16 × 1024 = 16384 nodes the sample interval grows: for 32768 nodes it
		// becomes 2048, which keeps about 16 sampled lines. The new value stays in the static
		// field for later calls.
		if (_DEBUG_1 && _DEBUG_BATCH * _DEBUG_SAMPLE < nodes.size()) 
			_DEBUG_SAMPLE = nodes.size() / _DEBUG_BATCH;
		for (Integer uid : nodes) {
			Collection<EdgeData> uedges = getAllDirectEdgeData(uid);
			if (_DEBUG_1 && _DEBUG_COUNT++ % _DEBUG_SAMPLE == 0)
			System.out.println("[DEBUG-1][SAMPLING] #" + _DEBUG_COUNT + " at " + uid + " with " + uedges.size() + " Edges.");
		
			for (EdgeData e : uedges) {
				Integer eid = e.getUID();
				if (_DEBUG_1)
					System.out.println("[DEBUG-5] 5.0 -- eid : " + eid);
				// A BOTH_DIRECTION edge between two listed nodes is returned for each of its
				// endpoints, so edges are counted once by UID.
				if (edges.contains(eid))
					continue;
				else 
					edges.add(eid);

				// The pair key is always the stored (parent, child), whatever the direction; a
				// CHILD_TO_PARENT edge is still filed under (parent, child), with its direction in
				// the middle of the triple.
				int childId = e.getChildId();
				int parentId = e.getParentId();
				// nodes in given list only
				if (nodes.contains(parentId) && nodes.contains(childId)) {
					Pair<Integer, Integer> p = new ImmutablePair<Integer, Integer>(e.getParentId(), e.getChildId());
					if (!weightMap.containsKey(p)) 
						weightMap.put(p, new ArrayList<>());
					// Weights are read straight from the parent_weight and child_weight fields,
					// which EdgeData has no typed accessors for.
					ImmutableTriple triple = new ImmutableTriple<Integer, EdgeDirection, Integer> (e.get("parent_weight", Integer.class), e.getDirection(), e.get("child_weight", Integer.class));
					weightMap.get(p).add(triple);
						// duplicate
					if (!reverseWeights.containsKey(p.getRight()))
						reverseWeights.put(p.getRight(), new ArrayList<>());
					// Indexes triples by child id for the incoming-weight sum in the second pass.
					reverseWeights.get(p.getRight()).add(triple);
						if (_DEBUG_5)
							System.out.println("[DEBUG-5] 5.1 -- Child " + p.getRight() + " with Total size: " + reverseWeights.size());
				}
			}
		}
		// Search for non-linked nodes
		edges.clear();

		if (_DEBUG_1)
		_DEBUG_COUNT = 0;
		// Second pass: for each listed node, its UniHash children that are also listed get a
		// default triple keyed (node, child).
		for (Integer uid : nodes) {
			// from parentId to its children
			Set<Integer> neighbors = uni.findDirectChildren(uid);
			if (_DEBUG_5 && _DEBUG_COUNT++ % _DEBUG_SAMPLE == 0)
			System.out.println("[DEBUG-5][SAMPLING] 6.1 -- #" + _DEBUG_COUNT + " at " + uid + " with : " + neighbors.size() + " Children.");
			int totalWeight = 0;

			// from other children to their parent
			Collection<Triple<Integer, EdgeDirection, Integer>> surroundings = new ArrayList<>();
			// Only first-pass triples are summed, so edges from unlisted parents don't count
			// toward the default weight; a node with no incoming triples gets weight 1.
			if (reverseWeights.containsKey(uid)) {
				surroundings = reverseWeights.get(uid);
			if (_DEBUG_5)
				System.out.println("[DEBUG-5] 6.2 -- #" + _DEBUG_COUNT++ + " at " + uid + " with : " + surroundings.size() + " IN Edges.");
			}
		
			for (Triple<Integer, EdgeDirection, Integer> p : surroundings) { // using direct weight
				totalWeight += p.getLeft();
			}
			// isolated (non-linked) nodes with weight 1
			if (totalWeight == 0)
				totalWeight = 1;// default = 1
				
			// path-weight from neighbour's edges
			for (Integer id : neighbors) {
				// remove neighbors not in the nodes list
				if (!nodes.contains(id))
					continue;
				if (_DEBUG_5)
					System.out.println("[DEBUG-5] 6.3 -- #" + _DEBUG_COUNT + " at " + uid + " with neighbors : " + id );

				Pair<Integer, Integer> key = new ImmutablePair<>(uid, id);
				if (!weightMap.containsKey(key)) 
					weightMap.put(key, new ArrayList<>());
				// Both sides of the triple carry the same weight, so convertWeightMap adds it in
				// both directions of the pair.
				weightMap.get(key).add(new ImmutableTriple<Integer, EdgeDirection, Integer> (totalWeight, EdgeDirection.PARENT_TO_CHILD, totalWeight)); // "from X towards Y" as default 
			}
		}
		
		return weightMap;
	}
	
	/**
	 * Looks up each edge id in a single EdgeRepository and skips ids that come back null, so the
	 * result can be shorter than the input.
	 */
	public static Collection<EdgeData> getEdgeData(Collection<Integer> edges) {
		List<EdgeData> result = new ArrayList<>();
		
		EdgeRepository repo =new EdgeRepository();
		for (int eid: edges) {
			EdgeData cached = repo.getEdge(eid);
			if (cached != null)
				result.add(cached);
		}
	
		return result;
	}
	
	/**
	 * @function getAllEdgeData
	 * @param uid
	 * @return Collection<EdgeData>
	 */
	public static Collection<EdgeData> getAllEdgeData(int uid) {
		List<EdgeData> result = new ArrayList<>();
		// Flattens the repository's per-key edge groups into one list, keeping every related edge
		// whatever its direction.
		Map<Integer, Collection<EdgeData>> cached = new EdgeRepository().edgeDataRelatingDetails(uid);
		if (cached != null && cached.size()>0) {
			for (Collection<EdgeData> edges: cached.values()) {
				result.addAll(edges);
			}
		} else
			return result; // empty
		
		return result;
	}
	
	/**
	 * @function getAllDirectEdgeData
	 * @param uid
	 * @return Collection<EdgeData>
	 */
	public static Collection<EdgeData> getAllDirectEdgeData(int uid) {
		List<EdgeData> result = new ArrayList<>();
		// Keeps only edges leading away from uid. When uid is the parent, the edge must be
		// PARENT_TO_CHILD or BOTH_DIRECTION; when uid is the child, it must be CHILD_TO_PARENT or
		// BOTH_DIRECTION; NO_DIRECTION edges are never kept. Example: an edge with parent 5, child
		// 7 and CHILD_TO_PARENT is kept for uid 7 and dropped for uid 5. A self-loop is judged by
		// the parent branch alone.
		Map<Integer, Collection<EdgeData>> cached = new EdgeRepository().edgeDataRelatingDetails(uid);
		if (cached != null && cached.size()>0) {
			for (Collection<EdgeData> edges: cached.values()) {
				for (EdgeData edge : edges) {
					EdgeDirection dir = edge.getDirection();
					int parent = edge.getParentId();
					int child = edge.getChildId();
					if (parent == uid)
					switch (dir) {
					case PARENT_TO_CHILD:
					case BOTH_DIRECTION:
						result.add(edge);
						break;
				default:
					break;
					}
					else if (child == uid) 
					switch (dir) {
					case CHILD_TO_PARENT:
					case BOTH_DIRECTION:
						result.add(edge);
						break;
				default:
					break;
					}
				}
			}
		} else
			return result; // empty
		
		return result;
	}
	/**
	 * @function combineWeightMap()
	 * @param weightMap
	 * @return Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>>
	 */
	public static Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> combineWeightMap(Map<Pair<Integer, Integer>, 
			Collection<Triple<Integer, EdgeDirection, Integer>>> weightMap) {	
		// Sums weights per direction within each pair, so the output holds at most one triple per
		// direction per pair. Example: (2,->,3), (1,->,4) and (5,<-,1) become (3,->,7) and
		// (5,<-,1); the order of triples follows HashMap iteration.
		Map<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> result = new HashMap<>();
		if (_DEBUG_3)
			System.out.println("[DEBUG-3] Incoming map size @combineWeightMap : " + weightMap.size());

		// sum up the weights of each pair per edge direction
		for (Pair<Integer, Integer> e : weightMap.keySet()) {
			Map<EdgeDirection, Pair<Integer, Integer>> newEdges = new HashMap<>();
			if (_DEBUG_4)
				System.out.println("[DEBUG-4] Edge Size of " + e + " : " + weightMap.get(e).size());
			for (Triple<Integer, EdgeDirection, Integer> ee : weightMap.get(e) ) {
				EdgeDirection dir = ee.getMiddle();
				int parentWt = ee.getLeft();
				int childWt = ee.getRight();
				if (_DEBUG_5)
					System.out.println("[DEBUG-5] EdgeDirection : " + dir);

				if(!newEdges.containsKey(dir)) {
					newEdges.put(dir, new ImmutablePair<Integer, Integer>(0, 0));
				}
				parentWt += newEdges.get(dir).getLeft();
				childWt += newEdges.get(dir).getRight() ;

				newEdges.put(dir, new ImmutablePair<Integer, Integer>(parentWt, childWt));
			}
			// reset edge and edge weight
			Collection<Triple<Integer, EdgeDirection, Integer>> edges = new ArrayList<>();
			for (Entry<EdgeDirection, Pair<Integer, Integer>> entry : newEdges.entrySet()) {
				EdgeDirection dir = entry.getKey();
				int parentWt = entry.getValue().getLeft();
				int childWt = entry.getValue().getRight() ;
				edges.add(new ImmutableTriple<Integer, EdgeDirection, Integer>(parentWt, dir, childWt));
			}
			result.put(e, edges);
		}

		return result;
	}
	/**
	 * @function convertWeightMap
	 * @param weightMap
	 * @return Map<Integer, Map<Integer, Double>>
	 */
	public static Map<Integer, Map<Integer, Double>> convertWeightMap(Map<Pair<Integer, Integer>,  
			Collection<Triple<Integer, EdgeDirection, Integer>>> weightMap) {	
		// Folds each directed pair into a two-way adjacency map: result[parent][child] adds up
		// left weights and result[child][parent] adds up right weights, ignoring direction.
		// Example: triples (2,->,3) and (1,<-,4) on pair (1,9) give result[1][9]=3.0 and
		// result[9][1]=7.0.
		Map<Integer, Map<Integer, Double>> result = new HashMap<>();
		if (_DEBUG_3)
			System.out.println("[DEBUG-3] Incoming map size @convertWeightMap : " + weightMap.size());

		for (Entry<Pair<Integer, Integer>, Collection<Triple<Integer, EdgeDirection, Integer>>> e : weightMap.entrySet()) {
			Integer parentUID = e.getKey().getKey();
			Integer childUID = e.getKey().getValue();
			
			// Both entries are created at 0.0 even if every triple is later skipped, so the pair
			// still shows as adjacent in both directions.
			if (!result.containsKey(parentUID)) {
				result.put(parentUID, new HashMap<>());
			}
			Map<Integer, Double> childMap = result.get(parentUID);
			if (!childMap.containsKey(childUID)) {
				childMap.put(childUID, 0.0);
			}
			if (!result.containsKey(childUID)) {
				result.put(childUID, new HashMap<>());
			}
			Map<Integer, Double> parentMap = result.get(childUID);
			if (!parentMap.containsKey(parentUID)) {
				parentMap.put(parentUID, 0.0);
			}

			for (Triple<Integer, EdgeDirection, Integer> w : e.getValue()) {
				int parentWeight = w.getLeft();
				int childWeight = w.getRight();
				// A triple with either weight 0 is skipped entirely, so its nonzero side is not
				// counted either. Pairs (a,b) and (b,a) add into the same two entries, and for a
				// self-pair both weights land on one entry.
				if (parentWeight != 0 && childWeight != 0) {

					double oldChild = childMap.get(childUID);
					childMap.put(childUID, oldChild + parentWeight);
					double oldParent = parentMap.get(parentUID);
					parentMap.put(parentUID, oldParent + childWeight);
				}
			}
			
		}
		if (_DEBUG_5) {
		System.out.println("[DEBUG-5] Output map size @convertWeightMap : " + result.size());
		for (Entry<Integer, Map<Integer, Double>> entry : result.entrySet()) {
			System.out.println("[DEBUG-5]9.1 -- Nodes : " + entry.getKey());
			System.out.println("[DEBUG-5]9.2 -- Edges : " + entry.getValue().size());
			for (Entry<Integer, Double> edge : entry.getValue().entrySet()) {
				System.out.println("[DEBUG-5]9.2.1 -- Edge : " + edge.getKey() + " - " + edge.getValue());
			}
		}
			return result;
		}
		return result;
	}
	/**
	 * @function generatePaths -- edges of the start node lying within the given nodes
	 * @param startingVertex
	 * @param nodes
	 * @return Collection<EdgeData>
	 */
	public static Collection<EdgeData> generatePaths(int startingVertex, Collection<Integer> nodes) {
		// Returns every edge touching startingVertex, in either direction, whose parent and child
		// are both in nodes; a self-loop on a listed vertex qualifies.
		List<EdgeData> result = new ArrayList<>();
		//explore edges of start node
		Collection<EdgeData> incidentEdges = getAllEdgeData(startingVertex);
		for (EdgeData e : incidentEdges) {
			if (nodes.contains(e.getParentId()) && nodes.contains(e.getChildId())) {
				result.add(e);
			}
		}
		return result;
	}
}
