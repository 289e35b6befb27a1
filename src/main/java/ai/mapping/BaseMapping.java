/*
 * Base for mapping classes; every call gets a newly created Conn.
 */
package ai.mapping;

import ai.dao.Conn;
import ai.dao.IConn;

public class BaseMapping {
	public IConn getCurrentConn(){
	    return new Conn();
	}
}
