/*
 * Mutable connection descriptor whose fields start as empty strings and false.
 */
package ai.dao;

public class DBInfo {
	public String DBDriver = "";
	public String ConnStr = "";
	public String PoolName = "";
	public boolean isUsePool = false;
	public String name = "";
	public boolean isDefault = false;
}
