/*
 * Holds the integer result codes and fixed message strings that service code reports. Failure and
 * conflict cases use negative codes from -1 to -12, and success cases use positive codes from 1 to
 * 4, so a sign check separates the two groups. The three string constants are ready-made user
 * messages for the aspect create path: already exists, failed, and created.
 */
package ai.exception;

/**
 * 业务错误码
 */
public final class ServiceErrorCode {

    /**
     * 对象不存在
     */
    public static final int TARGET_NOT_FOUND = -1;
    /**
     * 别名不存在
     */
    public static final int ALIAS_DOES_NOT_EXIST = -2;
    /**
     * 数据库错误
     */
    public static final int DATABASE_ERROR = -3;
    /**
     * 添加失败
     */
    public static final int FAILED_TO_ADD = -4;
    /**
     * 属性不存在
     */
    public static final int ATTRIBUTES_NOT_FOUND = -5;
    /**
     * 表不存在
     */
    public static final int TABLE_NOT_FOUND = -6;
    /**
     * 参数非法
     */
    public static final int INVALID_PARAMETER = -7;
    /**
     * 存在
     */
    public static final int IS_EXIT = -8;
    /**
     * 更新失败
     */
    public static final int FAILED_TO_UPDATE = -9;
    /**
     * 删除失败
     */
    public static final int FAILED_TO_DELETE = -10;
    /**
     * 合并失败
     */
    public static final int FAILED_TO_MERGE = -11;
    /**
     * 创建失败
     */
    public static final int FAILED_TO_CREATE = -12;
    /**
     * 添加成功
     */
    public static final int ADD_SUCCESS = 1;
    /**
     * 更新成功
     */
    public static final int UPDATE_SUCCESS = 2;
    /**
     * 删除成功
     */
    public static final int DELETE_SUCCESS = 3;
    /**
     * 合并成功
     */
    public static final int MERGE_SUCCESS = 4;

    /**
     * 切面已经存在
     */
    public static final String ASPECT_EXIST = "切面已经存在!";

    /**
     * 切面添加失败
     */
    public static final String ASPECT_FAILED_TO_CREATE = "抱歉，添加失败！";

    /**
     * 切面添加成功
     */
    public static final String ASPECT_CREATE_SUCCESSFULLY = "切面添加成功!";

    /**
     * The private constructor keeps the class from being instantiated, since every member is a
     * static constant read through the class name.
     */
    private ServiceErrorCode() {

    }

}
