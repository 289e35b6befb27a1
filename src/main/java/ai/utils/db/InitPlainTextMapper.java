/*
 * For one uid, takes the first did that DictZindex.getDidByNid returns in iteration order and
 * stores that entry's plain text in the shared map under the uid. A uid with no did adds nothing.
 * The mapper returns null because its output goes only into the shared map.
 */
package ai.utils.db;

import ai.core.AiGlobalCore;
import ai.index.DictZindex;
import ai.index.unindex.impl.UniDict;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class InitPlainTextMapper extends BaseMapper implements IMapper {

	@Override
	public List<?> myMapping() {
		int uid = (Integer) this.getParameters().get(AiGlobalCore.UTIL_INIT_UID);
		@SuppressWarnings("unchecked")
		Map<Integer, String> result = (Map<Integer, String>) this.getParameters().get(AiGlobalCore.UTIL_INIT_RESULT);

		DictZindex idx = new DictZindex();
		UniDict dict = new UniDict();
		
		Collection<Integer> dids = idx.getDidByNid(uid);  // 只取第一个did
		if(dids.size() > 0) {
			int did = dids.iterator().next();
			String plainText = dict.getPlainText(did);
			result.put(uid, plainText);
		}
		return null;
	}

}
