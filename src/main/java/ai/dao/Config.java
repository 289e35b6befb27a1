/*
 * Builds name-to-DBInfo maps for database connections. getDBInfos returns one fixed entry for
 * AiGlobalDB.defaultDB that uses the Proxool driver. getDBInfosByXML locates proxool.xml on the
 * classpath and parses each DataBase/db element into a DBInfo in the static dbinfos map. It also
 * repoints AiGlobalDB.defaultDB at entries flagged Default.
 */
package ai.dao;

import ai.core.AiGlobalCore;
import ai.core.AiGlobalDB;

import java.io.FileInputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Config {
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

	private final String CONFIG_FILENAME = "proxool.xml";
	private String cfgpath;
	Logger logger = Logger.getLogger(Config.class);

	/**
	 * Shared across all instances and calls, so repeated XML loads add to it and replace entries
	 * that have the same name.
	 */
	static HashMap<String, DBInfo> dbinfos = new HashMap<String, DBInfo>();

	public HashMap<String, DBInfo> getDBInfos() {
		return getDefaultDBInfos();
	}

	/**
	 * default database information maps
	 */
	public HashMap<String, DBInfo> getDefaultDBInfos() {
		// A new map is built on each call, so callers never share this entry.
		HashMap<String, DBInfo> dbInfoMap = new HashMap<String, DBInfo>();
		DBInfo dbInfo = new DBInfo();

		dbInfo.PoolName = AiGlobalDB.defaultDB;
		dbInfo.DBDriver = "org.logicalcobwebs.proxool.ProxoolDriver";
		dbInfo.ConnStr = "proxool.ai";
		dbInfo.isUsePool = true;

		dbInfoMap.put(AiGlobalDB.defaultDB, dbInfo);
		return dbInfoMap;
	}

	/**
	 * database information maps from XML file(proxool.xml)
	 */
	public HashMap<String, DBInfo> getDBInfosByXML() {
		URL cfgURL = getClass().getClassLoader().getResource(
				CONFIG_FILENAME);
		cfgpath = cfgURL.getFile();
		// The path is decoded because getFile keeps URL escapes such as %20.
		cfgpath = URLDecoder.decode(cfgpath);
		try {
			FileInputStream fin = new FileInputStream(cfgpath);
			SAXBuilder sb = new SAXBuilder();
			// do not resolve external entities
			sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = sb.build(fin);

			parseJDOM(doc);
		} catch (Exception e) {
			// A parse error, a missing child element or an unreadable file is only logged. The
			// method still returns dbinfos, which may be empty or hold the entries parsed before
			// the failure.
			logger.error(e.getMessage());
		}
		return dbinfos;
	}

	private static void parseJDOM(Document doc) {
		Element root = doc.getRootElement();
		@SuppressWarnings("rawtypes")
		List dataList = root.getChildren("DataBase");
		@SuppressWarnings("rawtypes")
		Iterator iter = dataList.iterator();
		while (iter.hasNext()) {
			Element dataElement = (Element) iter.next();
			Element dbElement = dataElement.getChild("db");

			Element nameElement = dbElement.getChild("name");
			Element defaultElement = dbElement.getChild("Default");
			Element uPoolElement = dbElement.getChild("UsePool");
			Element pNameElement = dbElement.getChild("PoolName");
			Element dDriverElement = dbElement.getChild("DBDriver");
			Element CStrElement = dbElement.getChild("ConnStr");

			DBInfo dbi = new DBInfo();
			dbi.name = nameElement.getText();
			// Boolean.valueOf is true only for "true", ignoring case; any other text gives false.
			dbi.isDefault = Boolean.valueOf(defaultElement.getText());
			dbi.isUsePool = Boolean.valueOf(uPoolElement.getText());
			dbi.PoolName = pNameElement.getText();
			dbi.DBDriver = dDriverElement.getText();
			dbi.ConnStr = CStrElement.getText();
			// If several entries are marked Default, the last one parsed sets defaultDB.
			if (dbi.isDefault) {
				AiGlobalDB.defaultDB = dbi.name;
			}
			dbinfos.put(dbi.name, dbi);
		}
	}
}
