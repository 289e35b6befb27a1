package ai.aspect;

import ai.edge.impl.EdgeData;

import java.util.Collection;

/**
 * 方面接口
 */
public interface IAspect  {
    
  /**
   * Gets edges.
   *
   * @param uid nodeId
   * @return Collection<EdgeData> the edges connected to this node.
   */
  Collection<EdgeData> getEdges(int uid);

}
