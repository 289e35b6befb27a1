/*
 * Owns four HikariCP pools, each built at class load from its own classpath properties file, and
 * hands out connections by pool name. getConnection compares the name against each config's pool
 * name in a fixed order and draws from the first match. If any constructor fails in the static
 * block, class initialization aborts and none of the methods can be used.
 */
package ai.dao;

import ai.core.AiGlobalCore;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

public class HikariDS {
	/**
	 * Debug Define
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	static {
		// Level 2 sets both flags; level 1 sets only _DEBUG_1.
		if (AiGlobalCore._DEBUG_LEVEL >= 2) {
			_DEBUG_2 = true;
		}
		if (AiGlobalCore._DEBUG_LEVEL >= 1) {
			_DEBUG_1 = true;
		}
	}

	private static HikariConfig aiConfig;
	private static HikariDataSource aiDS;

	private static HikariConfig aiPoolConfig;
	private static HikariDataSource aiPoolDS;

	private static HikariConfig aiTmpConfig;
	private static HikariDataSource aiTmpDS;

	private static HikariConfig aiAuxConfig;
	private static HikariDataSource aiAuxDS;

	private static final String AI_CONFIG_PATH = "/hikari-ai.properties";
	private static final String AIPOOL_CONFIG_PATH = "/hikari-aipool.properties";
	private static final String AITMP_CONFIG_PATH = "/hikari-aitmp.properties";
	private static final String AIAUX_CONFIG_PATH = "/hikari-aiaux.properties";

	static {
		aiConfig = new HikariConfig(AI_CONFIG_PATH);
		aiDS = new HikariDataSource(aiConfig);

		aiPoolConfig = new HikariConfig(AIPOOL_CONFIG_PATH);
		aiPoolDS = new HikariDataSource(aiPoolConfig);

		aiTmpConfig = new HikariConfig(AITMP_CONFIG_PATH);
		aiTmpDS = new HikariDataSource(aiTmpConfig);

		aiAuxConfig = new HikariConfig(AIAUX_CONFIG_PATH);
		aiAuxDS = new HikariDataSource(aiAuxConfig);

		// Only the first pool's settings are printed.
		if (_DEBUG_1) {
			System.out.println("[DEBUG-1] HikariPool Maximum Pool Size is "
					+ aiDS.getMaximumPoolSize());
			System.out.println("[DEBUG-1] HikariPool DataSource Properties "
					+ aiDS.getDataSourceProperties());
		}
	}

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private HikariDS() {
	};

	public static Connection getConnection(String conname) throws SQLException {
		Connection conn = null;
		// conname must be non-null. Checks run in order, so if two configs share a pool name, the
		// earlier pool serves it.
		if (conname.equals(aiConfig.getPoolName())) {
			conn = aiDS.getConnection();
		} else if (conname.equals(aiPoolConfig.getPoolName())) {
			conn = aiPoolDS.getConnection();
		} else if (conname.equals(aiTmpConfig.getPoolName())) {
			conn = aiTmpDS.getConnection();
		} else if (conname.equals(aiAuxConfig.getPoolName())) {
			conn = aiAuxDS.getConnection();
		}
		// Returns null when the name matches no pool.
		return conn;
	}
}
