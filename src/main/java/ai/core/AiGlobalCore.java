/*
 * Project-wide configuration values, implicitly public static final because they sit in an
 * interface, so implementing classes read them unqualified. It extends AiGlobalBP, whose AI_DIRS
 * and _DEBUG_LEVELS are used here to derive the legacy pool file path and the debug level. The
 * values cover thread and batch sizes, model-init modes, result messages, lookup keys, pool-stage
 * bit flags, full-text search modes and table prefixes.
 */
package ai.core;

import ai.bp.AiGlobalBP;

/***
 * 在此存放AiGlobal.java中的全局变量，用作AiGlobal基本功能的运行<br>
 * 此变量不变，且只做为项目参数使用<br>
 * 是一种配置<br>
 * 变量样式为：类名_变量名
 *
 */
public interface AiGlobalCore extends AiGlobalBP {
	public static final int Location_ThreadNum = 10;
	public static final int DISTRIBUTED_COUNT = 200;
	public static final int MR_CONCURRENCY_MAX = 1;
	public static final int JDBC_BATCH_MAX = 1024;
	/**
	 * Evaluates to 8192, eight times JDBC_BATCH_MAX.
	 */
	public static final int JDBC_TRANSACTION_MAX = 8*1024;
	public static final long TIME_SLICE_GRANULARITY = 1024l;
	
	public static final int TIME_SLICE_HOPS = 8;
	public static final int UNIHASH_BATCH_SIZE = 8;
	public static final int ASPECT_JOINS_MAX = JDBC_BATCH_MAX * Location_ThreadNum;  // = 10240
	public static final int ASYN_IO_THREAD = 256;
	
	/**
	 * These hold dotted names of project classes or packages as plain strings, so renaming the
	 * target is not caught at compile time here.
	 */
	public static final String	STOCK_LEARNING_SOURCE_PATH="ai.service.imp.PerceptronModel";					//multi_layer_perceptron training   模型目录
	public static final String  STOCK_LEARNING_PATH="ai.learning.bean.NormalizableBean";						//Stock_bean	bean相关目录
	public static final String  LERNING_SERVICE_CALL_PATH="ai.utils.NormalizationUtil";							//Static_Util_data     方法相关目录
	public static final String  MAX_FREQUENCY_DAO_PATH="ai.learning.dao.MaxfrequencyDao";						//Maxfrequency 最值  
	public static final String  DELEGATION_DAO_PATH="ai.learning.dao.DelegationDao";						//DelegationDao 信托
	public static final int     MODEL_INIT_FULL      =  1;
	public static final int     MODEL_INIT_SAMPLE    =  2;
	public static final int     MODEL_INIT_COUNT     = 64;
	/**
	 * The default model init is MODEL_INIT_SAMPLE, value 2.
	 */
	public static final int     MODEL_INIT_DEFAULT   =  MODEL_INIT_SAMPLE;
	
	public static final String TABLE_DOES_NOT_EXIST = "表不存在";
	public static final String NAME_HAS_EXISTED = "名称已存在";
	public static final String ADD_SUCCESS = "添加成功";
	public static final String ADD_FAILED = "添加失败";

	public static final String HYBRID_WEIGHT_KEY = "h"; // 用于hybrid的权重
	public static final String UTIL_INIT_UID="uid"; // 相关Uid的键值
	public static final String UTIL_INIT_RESULT="result"; // 相关结果的键值
	public static final String SEARCH_STR="initColl";	//相关搜索的键值
	public static final String UNIHASH_PARAM = "uniHash";// 相关uniHash的键值
	public static final String UTIL_EDGE_REPO = "edgeRepo"; // 边仓库的键值
	public static final String AI_DICT ="AI_DICT"; //用以分析的字典类型
	public static final String DICT_DID ="DID"; //用以分析的字典DID
	public static final String ICONN_STR="CONN";	//相关CONN的键值
	public static final String DICT_WORD ="WORD"; //用以词条
	public static final String BATCH_WORDS ="BATCH_WORDS"; //批处理词条
	public static final int DATA_CLEAN_MR_SIZE = 4;
	public static final int DATA_CLEAN_BATCH_SIZE = 20480;
	public static final String CLEAN_BATCH_SIZE = "CLEAN_BATCH_SIZE"; //用以词条CLEAN_BATCH_SIZE
	public static final String CLEAN_BATCH_INDEX ="CLEAN_BATCH_INDEX"; //用以词条CLEAN_BATCH_INDEX
	
	//概念的hash表名称
	public static final String STRUCTURE_FREQ_TABLE = "STRUCTURE_FREQ_TABLE"; 
	
	//所有节点的集合
	public static final String ALL_NODE_UIDS = "ALL_NODE_UIDS";
	
	//基准节点集合
	public static final String NODE_REPO = "NODE_REPO";
	
	public static final String UNI_NODE = "UNI_NODE";
	
	public static final String NODE_TABLES = "NODE_TABLES";
	
	public static final String HYBIRD_GID_NID_MAP = "HYBIRD_GID_NID_MAP";
	
	//语义分析节点候选池标志******
	public static final int POOL_INITIAL = 0;
	/**
	 * The stage flags are distinct bits, so they combine with OR. A candidate processed in stage
	 * one and selected as a stage-one type holds 0x1 | 0x4 = 5, and POOL_INITIAL (0) has no bit
	 * set.
	 */
	public static final int POOL_PROCESSED_FIRST = 0x00000001; //第一阶段被处理过
	public static final int POOL_PROCESSED_SEC = 0x00000002; //第二阶段被处理过
	public static final int POOL_SELECTED_FIRST = 0x00000004; //第一阶段候选类型
	public static final int POOL_SELECTED_SEC = 0x00000008;		//第二阶段候选类型
	public static final int POOL_PROCESSED_THIRD = 0x00000010; //第三阶段被处理过
	///***********************************

	//全文搜索的索引处理针对不同的索引类型如何处理，搜索以及插入操作是有区别的
	public static final int DB_FTS_NONE  =  0; //不进行全文搜索的定义
	public static final int DB_FTS_NORMAL=  1; //对应MYSQL全文搜索索引类型：FULLTEXT
	public static final int DB_FTS_NGRAM =  2; //对应MYSQL全文搜索索引类型：FULLTEXT WITH PARSER NGRAM
	public static final int DB_FTS_CASUAL=  3;	//随意类型的全文搜索
	public static final int DB_FTS_STRICT=  4;	//结合本体论信息，进行严谨的全文搜索
	/**
	 * The full-text modes are plain ordinals, not bits; the default resolves to DB_FTS_NORMAL,
	 * value 1.
	 */
	public static final int DB_FTS_DEFAULT= DB_FTS_NORMAL;

	/**
	 * 800,000,000 stays below int's maximum of 2,147,483,647.
	 */
	public static final int DB_FTS_LIMIT 		= 800000000; // 限制全文搜索索引的最大量
	
	//全局swap降层的阈值
	public static final double THRESHOLD_SWAP_MINI = 0.3;
	
	//总量值
	public static final int AR_TOTALITY_SUBTYPE = 53;
	
	//句子节点池
	public final static String SENTENCE_POOL = "sentence";
	
	//词组池
	public final static String PHRASE_POOL = "phrase";
	
	//结构节点池
	public final static String STRUCT_POOL = "struct";

	public final static String AI_VERTEX_PREFIX_NODE   = "ai_node";	//包含MRNODE
	public final static String AI_VERTEX_PREFIX_SET    = "ai_set";
	public final static String AI_VERTEX_PREFIX_HYBRID = "ai_hybrid";

	public final static boolean IS_ESCAPE_SENSIBLE = false;

	//公理关系子类
	public final static String[] ESSENTIAL_RELATIONS = {"cause_symptom", "action_target", "assembly_part", "comparison", "totality_subtype"};
	
	//池化映射文本 - legacy
	public final static String _MAP_FILE_POOL_LEGACY = "pool_trc_legacy";	//单进图谱
	/**
	 * Joined from the first entry of AI_DIRS: with AI_DIRS[0] = "data" it yields
	 * "data/pool_trc_legacy.txt".
	 */
	public final static String MAP_FILE_POOL_LEGACY = AI_DIRS[0]+"/"+_MAP_FILE_POOL_LEGACY+".txt";	//映射文本		
	/**
	 * Reads entry 10 of _DEBUG_LEVELS, so that array needs at least 11 entries or initializing
	 * this interface fails. TotalitySubtype derives its debug flags from this value.
	 */
	public static final int _DEBUG_LEVEL = _DEBUG_LEVELS[10];
}
