package ai.utils;

/**
 * 路径，两点之间可能存在多个路径
 * */
public class Path {
}
