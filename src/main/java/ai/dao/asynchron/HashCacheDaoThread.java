/*
 * Runs in the background and flushes the shared counters in HashCacheDao's static maps to the
 * database through HashCacheDao.saveToDB. Each pass either copies every entry into three parallel
 * lists and saves them, or sleeps longer when no key has appeared since the last copy. After a
 * save, the saved counts are subtracted under the HashCacheDao class lock. When the back-off
 * counter reaches MaxCount, the thread does one last flush, calls HashCacheDao.giveupDaemon and
 * ends.
 */
package ai.dao.asynchron;

import ai.core.AiGlobalCore;
import ai.dao.ICacheThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HashCacheDaoThread extends Thread implements ICacheThread {

	/** The time slice granularity. */
	protected static Long TIME_SLICE_GRANULARITY = AiGlobalCore.TIME_SLICE_GRANULARITY;

	/** The rep map count. */
	protected static ConcurrentHashMap<String, Integer> repMapCount = HashCacheDao.repMapCount;

	/** The rep map index. */
	protected static ConcurrentHashMap<String, Long> repMapIndex = HashCacheDao.repMapIndex;

	/** The rep str cpy. */
	protected List<String> repStrList = new ArrayList<>();

	/** The rep idx cpy. */
	protected List<Long> repIdxList = new ArrayList<>();

	/** The rep cnt cpy. */
	protected List<Integer> repCntList = new ArrayList<>();

	/** The rpdao. */
	protected static HashCacheDao rpdao = new HashCacheDao();

	/** The max count. */
	protected static int MaxCount = AiGlobalCore.TIME_SLICE_HOPS;

	/** The my count. */
	protected int myCount = 0;

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		try {
			while (true) {
				boolean idle = myCount >= MaxCount;
				// New work shows only as a change in key count since the last copy, so a key whose
				// count grows without a new key being added waits for the idle flush.
				if (idle || repIdxList.size() < repMapIndex.size()) {
					// 还有增量请求，或放弃前写入手上的计数
					myCount = 0;
					// Entry i of each list belongs to the same key, which both saveToDB and the
					// subtraction loop rely on.
					repStrList.clear();
					repIdxList.clear();
					repCntList.clear();
					Iterator<Map.Entry<String, Long>> iter = repMapIndex.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, Long> entry = iter.next();
						String key = entry.getKey();
						long index = entry.getValue();
						repStrList.add(key);
						repIdxList.add(index);
						repCntList.add(repMapCount.get(key));
					}
					// 同步数据库
					rpdao.saveToDB(repIdxList, repStrList, repCntList);
					// 写入的计数从缓存中减去，表中的计数只加上新增的部分
					synchronized (HashCacheDao.class) {
						// The loop subtracts instead of zeroing, so increments made during the
						// save are kept: copied 5 and current 7 leaves 2.
						for (int i = 0; i < repStrList.size(); i++)
							repMapCount.put(repStrList.get(i), repMapCount.get(repStrList.get(i)) - repCntList.get(i));
					}
					if (idle) {
						// 无新请求
						HashCacheDao.giveupDaemon();
						return;
					}
				} else {
					// 根据剩余等待请求的数量规划等待时间片
					myCount++;
					// With granularity G, the nth quiet pass sleeps n*G plus the G at the end of
					// the loop.
					Thread.sleep(TIME_SLICE_GRANULARITY * myCount);
					
				}
				Thread.sleep(TIME_SLICE_GRANULARITY);
			}
		} catch (Exception e) {
			// Any exception, including an interrupted sleep, ends the thread after its stack trace
			// is printed.
			e.printStackTrace();
		}
	}

}
