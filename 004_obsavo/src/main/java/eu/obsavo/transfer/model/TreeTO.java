/*
 * Recursive node of a transferred tree: each EdgeTO in children holds a child TreeTO and its split
 * condition, so the whole tree hangs from one root. Nodes are built either complete by the full
 * constructor or empty and then filled through the setters.
 */
package eu.obsavo.transfer.model;

import java.util.List;
import java.util.Map;

/**
 * A tree node: its label, the label counts of the training examples reaching it, and its edges.
 */
public class TreeTO {

  private String label;
  private List<EdgeTO> children;
  private Map<String, Integer> counterMap;

  public TreeTO() {
  }

  public TreeTO(String label, List<EdgeTO> children, Map<String, Integer> counterMap) {
    this.label = label;
    this.children = children;
    this.counterMap = counterMap;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public List<EdgeTO> getChildren() {
    return children;
  }

  public void setChildren(List<EdgeTO> children) {
    this.children = children;
  }

  public Map<String, Integer> getCounterMap() {
    return counterMap;
  }

  public void setCounterMap(Map<String, Integer> counterMap) {
    this.counterMap = counterMap;
  }
}
