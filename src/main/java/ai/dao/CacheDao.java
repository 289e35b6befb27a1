/*
 * Empty class with no fields, no methods and only the default constructor.
 */
package ai.dao;

public class CacheDao {

}
