/*
 * Parameter keys with their enforced value types. UPDATER holds a String, kept apart from the
 * nested Updater enum, and ITERATIONS is the only Integer.
 */
package eu.obsavo.transfer.parameter;

public enum SparkSupportVectorMachineParameter implements ParameterTransferObject.ParameterKey {
    // SupportVectorMachine
    ITERATIONS(Integer.class),
    REG_PARAM(Double.class),
    ADD_INTERCEPT(Boolean.class),
    USE_FEATURE_SCALING(Boolean.class),
    UPDATER(String.class),
    STEP_SIZE(Double.class),
    MINI_BATCH_FRACTION(Double.class),
    CONVERGENCE_TOL(Double.class)
    ;

    public enum Updater {SIMPLE_UPDATER, L1_UPDATER, L2_UPDATER}

    private final Class<?> type;

    SparkSupportVectorMachineParameter(Class<?> type) {
        this.type = type;
    }

    @Override
    public Class<?> getType() {
        return this.type;
    }

}
