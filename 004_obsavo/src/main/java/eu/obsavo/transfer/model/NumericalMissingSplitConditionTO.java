/*
 * Split condition subtype that adds no state and only passes the attribute name to
 * SplitConditionTO.
 */
package eu.obsavo.transfer.model;

public class NumericalMissingSplitConditionTO extends SplitConditionTO {
  public NumericalMissingSplitConditionTO(String attributeName) {
    super(attributeName);
  }
}
