package ai.utils;

/**
 * 距离，图两点之间的累加距离
 * */
public class Distance {
}
