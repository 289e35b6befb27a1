package ai.utils;

/**
 * 圈
 * */

public class Circuit {

}
