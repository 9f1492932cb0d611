package eu.obsavo.transfer.model;

/**
 * A split condition of a tree edge, naming the attribute it tests. Travels as JSON through
 * GenericTypeAdapter, which keeps the concrete class.
 */
public abstract class SplitConditionTO {

  private String attributeName;

  public SplitConditionTO(String attributeName) {
    this.attributeName = attributeName;
  }

  public String getAttributeName() {
    return attributeName;
  }
}
