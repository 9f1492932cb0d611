/*
 * Links a node to one child subtree and the condition on that edge; TreeTO keeps its edges as a
 * list of these.
 */
package eu.obsavo.transfer.model;

public class EdgeTO {

  private TreeTO child;
  private SplitConditionTO splitCondition;

  public EdgeTO(TreeTO child, SplitConditionTO splitCondition) {
    this.child = child;
    this.splitCondition = splitCondition;
  }

  public TreeTO getChild() {
    return child;
  }

  public SplitConditionTO getSplitCondition() {
    return splitCondition;
  }
}
