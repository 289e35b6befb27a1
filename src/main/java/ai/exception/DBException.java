/*
 * Unchecked exception type for database errors; callers need not declare it.
 */
package ai.exception;

/**
 * 数据库错误
 */
public class DBException extends RuntimeException {


    private static final long serialVersionUID = -3813865456783244647L;

}
