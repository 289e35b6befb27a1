package ai.utils;

/**
 * 度是一个对于局部节点关系和单个节点紧凑度的描述
 */
public class Degree {

}
