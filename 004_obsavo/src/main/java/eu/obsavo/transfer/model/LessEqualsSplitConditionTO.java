/*
 * Edge condition with an attribute name and one double threshold, laid out exactly like
 * GreaterSplitConditionTO.
 */
package eu.obsavo.transfer.model;

public class LessEqualsSplitConditionTO extends SplitConditionTO {

  private double value;

  public LessEqualsSplitConditionTO(String attributeName, double value) {
    super(attributeName);
    this.value = value;
  }

  public double getValue() {
    return value;
  }
}
