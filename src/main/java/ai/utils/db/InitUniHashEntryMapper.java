/*
 * Looks up the UniHash entry of one uid and stores it in the shared map under the "RESULT" key
 * that initUniHashEntries supplies. When findByUid returns null, nothing is added, so that uid is
 * absent.
 */
package ai.utils.db;

import ai.core.AiGlobalCore;
import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniHashEntry;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

public class InitUniHashEntryMapper extends BaseMapper implements IMapper {

	@Override
	public List<?> myMapping() {
		@SuppressWarnings("unchecked")
		Map<Integer, UniHashEntry> result = (Map<Integer, UniHashEntry>) this.getParameters().get("RESULT");
		Integer id = (Integer) this.getParameters().get(AiGlobalCore.UTIL_INIT_UID);
		UniHash uniHash = (UniHash) this.getParameters().get(AiGlobalCore.UNIHASH_PARAM);
		UniHashEntry entry = uniHash.findByUid(id);
		if (entry != null)
			result.put(id, entry);
		return null;
	}

}
