/*
 * Keeps database names, connection-pool settings and a shared map of DBInfo entries in static
 * fields. Loading the class builds one global instance, whose constructor fills the map from
 * Config. Because the map field is static, every later new AiGlobalDB() replaces it for all
 * readers.
 */
package ai.core;

import ai.dao.Config;
import ai.dao.DBInfo;

import java.util.HashMap;

/***
 * 在此存放AiGlobal.java中的DB相关全局变量，用作AiGlobal基本功能的运行<br>
 * 此变量不变，且只做为项目参数使用<br>
 *
 */
public class AiGlobalDB  {
	
    public static AiGlobalDB global = null;
	
	public static HashMap<String, DBInfo> dbinfos = new HashMap<String, DBInfo>();
	
	public static String defaultDB =  "ai";
	public static String auxiliaryDB =  "aiaux";
	public static String temporaryDB =  "aitmp";
	public static String poolDB =  "aipool"; //池化网络
	
	//数据库连接池相关
	public static final String PROXOOL_DB_DRIVER = "org.logicalcobwebs.proxool.ProxoolDriver";
	public static final String AI_CONN_STR = "proxool.ai";
	public static final String DEFAULT_DB_DRIVER = PROXOOL_DB_DRIVER;
	public static final int NO_DB_POOL = 1;
	public static final int PROXOOL_DB_POOL = 2;
	public static final int HIKARICP_DB_POOL = 3;
	public static final int DEFAULT_DB_POOL = HIKARICP_DB_POOL;
	public static final boolean IS_USED_POOL = true;
	/**
	 * Copies JDBC_BATCH_MAX, so it starts at 1024; the field is not final and can be changed at
	 * run time.
	 */
	public static int POOL_RETURN_BATCH_SIZE = AiGlobalCore.JDBC_BATCH_MAX;
	public static int POOL_RETRY_TIME = 99;
	public static int POOL_RETRY_INTERVAL = 9;
	public static boolean isTransactionSupported = true;

	// 静态字段初始化完成后创建全局实例
	static {
		global = new AiGlobalDB();
	}
	
	// 构造方法
	public AiGlobalDB() {	
		this.init();
	}

	/**
	 * 读取配置，设置数据库信息
	 */
	private void init() { 
		Config config = new Config();
		// The instance write reaches the static field, so this overwrites the map seen through
		// AiGlobalDB.dbinfos everywhere.
		this.dbinfos = config.getDBInfos();
	}	
}
