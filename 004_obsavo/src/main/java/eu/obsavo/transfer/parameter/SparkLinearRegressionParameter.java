/*
 * Parameter keys with their enforced value types. METHOD holds a String, separate from the nested
 * Method enum, and the regularization, step, fraction and tolerance values are Double.
 */
package eu.obsavo.transfer.parameter;

public enum SparkLinearRegressionParameter implements ParameterTransferObject.ParameterKey {
    // LinearRegression
    METHOD(String.class),
    ITERATIONS(Integer.class),
    REG_PARAM(Double.class),
    ADD_INTERCEPT(Boolean.class),
    USE_FEATURE_SCALING(Boolean.class),
    STEP_SIZE(Double.class),
    MINI_BATCH_FRACTION(Double.class),
    CONVERGENCE_TOL(Double.class)
    ;

    public enum Method {LINEAR_REGRESSION, LASSO_REGRESSION, RIDGE_REGRESSION}

    private final Class<?> type;

    SparkLinearRegressionParameter(Class<?> type) {
        this.type = type;
    }

    @Override
    public Class<?> getType() {
        return this.type;
    }
}
