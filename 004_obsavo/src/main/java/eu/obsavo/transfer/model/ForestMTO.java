/*
 * Holds a tree ensemble for transfer: an array of tree models, an array of weights and the nominal
 * mapping kept by the parent. The constructor and setters store the given array references, so
 * later changes to those arrays show through here.
 */
package eu.obsavo.transfer.model;

import java.util.List;
import java.util.Map;

public class ForestMTO extends ModelTransferObject {

  private TreeModelMTO[] trees;
  private double[] weights;

  public ForestMTO(TreeModelMTO[] trees, double[] weights, Map<String, List<String>> nominalMapping) {
    super(nominalMapping);
    this.trees = trees;
    this.weights = weights;
  }


  public TreeModelMTO[] getTrees() {
    return trees;
  }

  public void setTrees(TreeModelMTO[] trees) {
    this.trees = trees;
  }

  public double[] getWeights() {
    return weights;
  }

  public void setWeights(double[] weights) {
    this.weights = weights;
  }

}
