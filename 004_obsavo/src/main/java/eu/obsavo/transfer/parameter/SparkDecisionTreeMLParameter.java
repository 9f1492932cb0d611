/*
 * Parameter keys, each bound to the value type ParameterTransferObject enforces; sizes and counts
 * are Integer, MIN_INFO_GAIN is Double, IMPURITY is a String and the two flags are Boolean.
 */
package eu.obsavo.transfer.parameter;

public enum SparkDecisionTreeMLParameter implements ParameterTransferObject.ParameterKey {
    IMPURITY(String.class),
    MAX_BINS(Integer.class),
    MAX_DEPTH(Integer.class),
    MIN_INFO_GAIN(Double.class),
    MIN_INSTANCES_PER_NODE(Integer.class),
    SKIP_DISCOVER(Boolean.class),
    CACHE_NODE_IDS(Boolean.class),
    MAX_MEMORY_IN_MB(Integer.class),
    ;

    private final Class<?> type;

    SparkDecisionTreeMLParameter(Class<?> type) {
        this.type = type;
    }

    @Override
    public Class<?> getType() {
        return this.type;
    }
}
