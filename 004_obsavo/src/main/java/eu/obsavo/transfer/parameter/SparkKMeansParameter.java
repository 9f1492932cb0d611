/*
 * Keys of the k-means parameters; each constant carries the class of its value, which getType
 * returns.
 */
package eu.obsavo.transfer.parameter;

public enum SparkKMeansParameter implements ParameterTransferObject.ParameterKey {
    // KMeans
    K(Integer.class),
    MAX_ITERATIONS(Integer.class),
    RANDOM_SEED(Integer.class),
    /**
     * The only String key; EPSILON is Double, the rest Integer.
     */
    INITIALIZATION_MODE(String.class),
    EPSILON(Double.class)
    ;

    private final Class<?> type;

    SparkKMeansParameter(Class<?> type) {
        this.type = type;
    }

    @Override
    public Class<?> getType() {
        return this.type;
    }
}
