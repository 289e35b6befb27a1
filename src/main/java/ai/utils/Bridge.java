package ai.utils;

/**
 * 从图论来说，桥就是一个连接两个强联通图的边，表现为这两个强联通图都有到达对方的路径，但是却要依赖这条边。
 * */

public class Bridge {

}
