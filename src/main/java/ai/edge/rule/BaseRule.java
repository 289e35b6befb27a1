package ai.edge.rule;

/*
 * 边规则
 */
public class BaseRule {

}
