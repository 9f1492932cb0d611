/*
 * Holds per-feature weights keyed by feature name, an intercept, the addIntercept flag and the
 * parent's nominal mapping for a linear model.
 */
package eu.obsavo.transfer.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinearRegressionMTO extends ModelTransferObject {

    /*
     * Maps features and their weights together.
     */
    private Map<String, Double> weightsMap = new HashMap<>();

    private double intercept;

    private boolean addIntercept;

    public LinearRegressionMTO(String[] featureNames, double[] weights, double intercept, boolean addIntercept, Map<String, List<String>> mappings) {
        super(mappings);
        // Names and weights pair by index: weights needs at least featureNames.length entries,
        // extras are dropped, and a repeated name keeps its last weight, e.g. {a, a} with {1, 2}
        // gives a=2.
        for (int i = 0; i < featureNames.length; i++) {
            weightsMap.put(featureNames[i], weights[i]);
        }
        this.intercept = intercept;
        this.addIntercept = addIntercept;
    }

    public Map<String, Double> getWeightsMap() {
        return weightsMap;
    }

    public double getIntercept() {
        return intercept;
    }

    public boolean shouldAddIntercept() {
        return addIntercept;
    }
}
