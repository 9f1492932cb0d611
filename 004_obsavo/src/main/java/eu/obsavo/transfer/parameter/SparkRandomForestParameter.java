/*
 * Parameter keys with their enforced value types. SEED is the only Long, so
 * ParameterTransferObject rejects an Integer for it, and NUM_TREES and the size limits are
 * Integer.
 */
package eu.obsavo.transfer.parameter;

public enum SparkRandomForestParameter implements ParameterTransferObject.ParameterKey {
    // RandomForest
    FEATURE_SUBSET_STRATEGY(String.class),
    IMPURITY(String.class),
    MAX_BINS(Integer.class),
    MAX_DEPTH(Integer.class),
    MIN_INFO_GAIN(Double.class),
    MIN_INSTANCES_PER_NODE(Integer.class),
    NUM_TREES(Integer.class),
    SEED(Long.class),
    SUBSAMPLING_RATE(Double.class),
    SKIP_DISCOVER(Boolean.class),
    CACHE_NODE_IDS(Boolean.class),
    MAX_MEMORY_IN_MB(Integer.class),
    ;

    private final Class<?> type;

    SparkRandomForestParameter(Class<?> type) {
        this.type = type;
    }

    @Override
    public Class<?> getType() {
        return this.type;
    }

}
