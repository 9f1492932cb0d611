package eu.obsavo.transfer.model;

import eu.obsavo.transfer.TransferObject;

import java.util.List;
import java.util.Map;

/**
 * A model learnt on the cluster, with the nominal values of its attributes in index order.
 */
public abstract class ModelTransferObject extends TransferObject {

  private Map<String, List<String>> nominalMapping;

  public ModelTransferObject(Map<String, List<String>> nominalMapping) {
    this.nominalMapping = nominalMapping;
  }

  public Map<String, List<String>> getNominalMapping() {
    return nominalMapping;
  }
}
