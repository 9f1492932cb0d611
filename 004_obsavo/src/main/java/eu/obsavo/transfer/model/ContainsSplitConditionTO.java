/*
 * Edge condition with an attribute name and a set of categories; the caller's set is stored, not
 * copied.
 */
package eu.obsavo.transfer.model;

import java.util.Set;

public class ContainsSplitConditionTO extends SplitConditionTO {

  private Set<String> categories;

  public ContainsSplitConditionTO(String attributeName, Set<String> categories) {
    super(attributeName);
    this.categories = categories;
  }

  public Set<String> getCategories() {
    return categories;
  }
}
