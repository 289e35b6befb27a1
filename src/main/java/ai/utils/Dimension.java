package ai.utils;

/**
 * 维
 * 维度是圈相对于图的描述
 *
 */
public class Dimension {

}
