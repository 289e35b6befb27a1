package ai.bp;

/***
 * AiGlobalCore 的基础参数：数据目录与调试级别
 */
public interface AiGlobalBP {
	// 0 = 可写的数据目录（系统属性 ai.dir，缺省为临时目录下的 ai）
	public static final String[] AI_DIRS = { System.getProperty("ai.dir", System.getProperty("java.io.tmpdir") + "/ai") };

	// 调试级别，0 = 安静；下标 10 为 AiGlobalCore._DEBUG_LEVEL
	public static final int[] _DEBUG_LEVELS = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, Integer.getInteger("ai.debug", 0) };
}
