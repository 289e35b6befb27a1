package ai.attribute;

/*** 分离定义关系/升降维，放某个节点的属性。<br>
 * */
public class BaseAttribute {
}
