package ai.utils;

/**
 * 单向次序
 * 双向圈
 */
public class Order {

}
