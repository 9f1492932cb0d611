/*
 * Tree model for transfer: the root node, plus the nominal value lists by column name held in
 * ModelTransferObject.
 */
package eu.obsavo.transfer.model;

import java.util.List;
import java.util.Map;

public class TreeModelMTO extends ModelTransferObject {

  private TreeTO root;

  public TreeModelMTO(TreeTO root, Map<String, List<String>> nominalMapping) {
    super(nominalMapping);
    this.root = root;
  }

  public TreeTO getRoot() {
    return root;
  }
}
