/*
 * Edge condition pairing an attribute name with one nominal value, kept as a string.
 */
package eu.obsavo.transfer.model;

public class NominalSplitConditionTO extends SplitConditionTO {

  private String valueString;

  public NominalSplitConditionTO(String attributeName, String valueString) {
    super(attributeName);
    this.valueString = valueString;
  }

  public String getValueString() {
    return valueString;
  }
}
