/*
 * Edge condition pairing an attribute name with a single double threshold value.
 */
package eu.obsavo.transfer.model;

public class GreaterSplitConditionTO extends SplitConditionTO {

  private double value;

  public GreaterSplitConditionTO(String attributeName, double value) {
    super(attributeName);
    this.value = value;
  }

  public double getValue() {
    return value;
  }
}
