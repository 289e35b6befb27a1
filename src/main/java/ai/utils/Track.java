package ai.utils;

/**
 * 追踪
 * 道路由若干节点组成，道路的方向可以单向或者双向
 *
 * */
public class Track {
}
