/*
 * Interface with no methods, so it places no requirements on implementers.
 */
package ai.dao;

public interface ICacheThread {

}
