/*
 * Keys of the isolation forest parameters; getType reports the class of each key's value, per
 * ParameterTransferObject.ParameterKey.
 */
package eu.obsavo.transfer.parameter;

public enum SparkIsolationForestParameter implements ParameterTransferObject.ParameterKey {
    // IsolationForest
    NUM_TREES(Integer.class),
    MAX_SAMPLES(Integer.class),
    /**
     * The only Double key; the others take Integer values.
     */
    CONTAMINATION(Double.class),
    MAX_DEPTH(Integer.class),
    RANDOM_SEED(Integer.class)
    ;

    private final Class<?> type;

    SparkIsolationForestParameter(Class<?> type) {
        this.type = type;
    }

    @Override
    public Class<?> getType() {
        return this.type;
    }
}
