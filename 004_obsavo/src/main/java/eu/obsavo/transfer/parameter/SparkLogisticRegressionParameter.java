/*
 * Parameter keys with their enforced value types. OPTIMIZER and UPDATER hold Strings, kept apart
 * from the nested Optimizer and Updater enums, and ITERATIONS and NUM_CORRECTIONS are Integer.
 */
package eu.obsavo.transfer.parameter;

public enum SparkLogisticRegressionParameter implements ParameterTransferObject.ParameterKey {
    // LogisticRegression
    OPTIMIZER(String.class),
    ITERATIONS(Integer.class),
    REG_PARAM(Double.class),
    ADD_INTERCEPT(Boolean.class),
    USE_FEATURE_SCALING(Boolean.class),
    UPDATER(String.class),
    CONVERGENCE_TOL(Double.class),
    NUM_CORRECTIONS(Integer.class)
    ;

    public enum Updater {SIMPLE_UPDATER, L1_UPDATER, L2_UPDATER}
    public enum Optimizer {OPTIMIZER_LBFGS}

    private final Class<?> type;

    SparkLogisticRegressionParameter(Class<?> type) {
        this.type = type;
    }

    @Override
    public Class<?> getType() {
        return this.type;
    }
}
