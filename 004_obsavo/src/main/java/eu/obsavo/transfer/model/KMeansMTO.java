/*
 * Carries cluster centers as a two-dimensional double array, plus the nominal mapping held by the
 * parent; the array is kept by reference, not copied.
 */
package eu.obsavo.transfer.model;

import java.util.List;
import java.util.Map;

public class KMeansMTO extends ModelTransferObject {

  private double[][] clusterCenters;

  public KMeansMTO(Map<String, List<String>> nominalMapping, double[][] clusterCenters) {
    super(nominalMapping);
    this.clusterCenters = clusterCenters;
  }

  public double[][] getClusterCenters() {
    return clusterCenters;
  }

}
