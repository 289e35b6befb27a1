package ai.index;

/**
 * Implemented by the index tables. A negative max means no index entries exist.
 */
public interface IIndex {
	/**
	 * 返回相同索引键中对应的数据逻辑地址（索引编号中）的最大编号值
	 * 
	 * @return 存在索引编号则非负，没有则为负数
	 */
	int getMaxIndex();
}
