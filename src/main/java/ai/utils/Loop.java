package ai.utils;

/**
 * 圈，无限递归
 */
public class Loop {
}
