/*
 * Parameter keys, each bound to the value type ParameterTransferObject enforces when setting or
 * parsing. IMPURITY holds a String, while Impurity is a separate nested enum.
 */
package eu.obsavo.transfer.parameter;

public enum SparkDecisionTreeParameter implements ParameterTransferObject.ParameterKey {
    // DecisionTree
    MAX_DEPTH(Integer.class),
    MIN_GAIN(Double.class),
    MIN_INSTANCES(Integer.class),
    MAX_BINS(Integer.class),
    MAX_MEMORY(Integer.class),
    SUBSAMPLING_RATE(Double.class),
    USE_ID_CACHE(Boolean.class),
    IMPURITY(String.class),
    SKIP_DISCOVER(Boolean.class),
    ;

    public enum Impurity {GINI, ENTROPY}

    private final Class<?> type;

    SparkDecisionTreeParameter(Class<?> type) {
        this.type = type;
    }

    @Override
    public Class<?> getType() {
        return this.type;
    }

}
