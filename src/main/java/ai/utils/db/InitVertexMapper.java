/*
 * Loads the vertex for one uid from a NodeRepository and adds it to the shared result set. Null
 * vertices are skipped. An IOException is printed and leaves that uid out of the result.
 */
package ai.utils.db;

import ai.core.AiGlobalCore;
import ai.dao.store.NodeRepository;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.vertex.BaseVertex;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class InitVertexMapper extends BaseMapper implements IMapper {
	@Override
	public List<?> myMapping() {
		int uid = (Integer) this.getParameters().get(AiGlobalCore.UTIL_INIT_UID);
		@SuppressWarnings("unchecked")
		Set<BaseVertex> vertex = (Set<BaseVertex>) this.getParameters().get(AiGlobalCore.UTIL_INIT_RESULT);

		NodeRepository repo = new NodeRepository();
		try {
			BaseVertex v = repo.getVertex(uid);
			if (v != null)
				vertex.add(v);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
