/*
 * Configures a binary logistic-regression learner whose training runs in Spark through the shared
 * prediction-learner base class. It declares the operator's parameters and checks them twice: at
 * process setup, as setup errors with quick fixes, and before execution, as a UserError.
 * setupAlgorithmParams packs the settings into a ParameterTransferObject. convertModelFromMTO
 * turns the weight map and intercept of the returned transfer object into a local
 * LogisticRegressionModel. postProcessModel reads that model's coefficients back and delivers them
 * as attribute weights. Both steps walk inputHes.attributes in the same order, so coefficient
 * index i always belongs to the i-th regular attribute.
 */
package eu.obsavo.operator.spark;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.functions.LogisticRegressionModel;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.parameter.conditions.NonEqualTypeCondition;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.transfer.model.LogisticRegressionMTO;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkLogisticRegressionParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The type arguments are the parameter key type sent to Spark, the model transfer object that
 * comes back, and the local model built from it.
 */
public class SparkLogisticRegression extends AbstractSparkPredictionLearner<SparkLogisticRegressionParameter, LogisticRegressionMTO, LogisticRegressionModel> {

    /*
    Spark logistic regression GUI parameters
     */
    public static final String PARAMETER_OPTIMIZER = "optimizer";
    public static final String PARAMETER_NUM_ITERATIONS = "number_of_iterations";
    public static final String PARAMETER_REGULARIZATION = "regularization_parameter";
    public static final String PARAMETER_ADD_INTERCEPT = "add_intercept";
    public static final String PARAMETER_USE_FEATURE_SCALING = "use_feature_scaling";
    public static final String PARAMETER_UPDATER = "updater";
    /**
     * Parameter key for the L-BFGS convergence tolerance. It appears in the GUI only while L-BFGS
     * is the selected optimizer.
     */
    public static final String PARAMETER_CONVERGENCE_TO_L_LBFGS = "convergence_to_L_(L-BFGS)";
    public static final double DEFAULT_CONVERGENCE_TO_L_LBFGS = 1.0E-4;
    public static final String PARAMETER_NUM_CORRECTIONS = "number_of_corrections";

    /**
     * The order must match the ordinals of SparkLogisticRegressionParameter.Updater.
     * setupAlgorithmParams turns the selected index into an enum value with
     * Updater.values()[index], so index 1 ("L1 Updater") must be the second enum constant.
     */
    public static final String[] UPDATERS = new String[] {"Simple Updater", "L1 Updater", "Squared L2 Updater"};

    /**
     * This is a single choice, so the category index is always 0 for a valid setting.
     * Optimizer.values()[0] must therefore be OPTIMIZER_LBFGS, the constant also used as the
     * default index below.
     */
    public static final String[] OPTIMIZERS = new String[] {"Limited-memory BFGS"};

    public SparkLogisticRegression(OperatorDescription description) {
        // The operation constant passed to the base class identifies the Spark job to run for this
        // learner.
        super(description, SparkOperation.LogisticRegression);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // The base class's parameter list is extended in place, so inherited parameters come first
        // in the GUI.
        List<ParameterType> types = super.getParameterTypes();
        ParameterType type = null;

        // The default is the enum ordinal of OPTIMIZER_LBFGS, which only works because that
        // ordinal is also the position of "Limited-memory BFGS" in OPTIMIZERS.
        types.add(new ParameterTypeCategory(PARAMETER_OPTIMIZER,
                "The optimizer to solve the problem. Possible values are LBFGS (Limited-memory BFGS).",
                OPTIMIZERS,
                SparkLogisticRegressionParameter.Optimizer.OPTIMIZER_LBFGS.ordinal(),
                false));

        // Accepts 0 through Integer.MAX_VALUE, with a default of 100 iterations.
        types.add(new ParameterTypeInt(
                PARAMETER_NUM_ITERATIONS,
                "Number of iterations of gradient descent to run.",
                0,
                Integer.MAX_VALUE,
                100,
                false
                ));

        type = new ParameterTypeDouble(PARAMETER_CONVERGENCE_TO_L_LBFGS,
                "Set the convergence tolerance of iterations for L-BFGS. Default 1E-4. Smaller value will lead to higher accuracy with the cost of more iterations.",
                0.0, Double.MAX_VALUE, DEFAULT_CONVERGENCE_TO_L_LBFGS, false);
        // The tolerance is shown only when the optimizer category index equals the L-BFGS ordinal.
        // With a one-entry list, that holds for every valid setting.
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_OPTIMIZER, OPTIMIZERS, false, SparkLogisticRegressionParameter.Optimizer.OPTIMIZER_LBFGS.ordinal()));
        types.add(type);

        // The allowed range starts at 0, even though the description requires more than zero. A
        // value of 0 is caught as a setup error in performAdditionalChecks, not by this range.
        type = new ParameterTypeInt(PARAMETER_NUM_CORRECTIONS,
                "Set the number of corrections used in the LBFGS update. Default 10. Values of numCorrections less than 3 are not recommended; large values of numCorrections will result in excessive computing time. 3 < numCorrections < 10 is recommended. Restriction: numCorrections > 0.",
                0, Integer.MAX_VALUE, 10, false);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_OPTIMIZER, OPTIMIZERS, false, SparkLogisticRegressionParameter.Optimizer.OPTIMIZER_LBFGS.ordinal()));
        types.add(type);

        types.add(new ParameterTypeBoolean(PARAMETER_ADD_INTERCEPT,
                "Set if the algorithm should add an intercept.",
                true
                , true));

        types.add(new ParameterTypeBoolean(PARAMETER_USE_FEATURE_SCALING,
                "Scaling columns to unit variance as a heuristic to reduce the condition number: " +
                        "During the optimization process, the convergence (rate) depends on the condition number " +
                        "of the training dataset. Scaling the variables often reduces this condition number heuristically, " +
                        "thus improving the convergence rate. Without reducing the condition number, some training datasets " +
                        "mixing the columns with different scales may not be able to converge. " +
                        "Here, if useFeatureScaling is enabled, Spark will standardize the training features by dividing " +
                        "the variance of each column (without subtracting the mean), and train the model in the scaled space. ",
                true,
                true));

        // The default index is SIMPLE_UPDATER's ordinal, so by default no regularization parameter
        // is shown.
        types.add(new ParameterTypeCategory(PARAMETER_UPDATER,
                "Set the updater function to actually perform a gradient step in a given direction. " +
                        "The updater is responsible to perform the update from the regularization term as well, " +
                        "and therefore determines what kind or regularization is used, if any.",
                UPDATERS,
                SparkLogisticRegressionParameter.Updater.SIMPLE_UPDATER.ordinal(),
                true));

        type = new ParameterTypeDouble(PARAMETER_REGULARIZATION,
                "The regularization parameter.",
                0.0, Double.MAX_VALUE, 0.0, true);
        // The regularization parameter is hidden while "Simple Updater" is selected. It is still
        // read and sent in setupAlgorithmParams, where it falls back to its default of 0.0.
        type.registerDependencyCondition(new NonEqualTypeCondition(this, PARAMETER_UPDATER, UPDATERS, false, SparkLogisticRegressionParameter.Updater.SIMPLE_UPDATER.ordinal()));
        types.add(type);

        return types;
    }

    @Override
    public boolean supportsCapability(OperatorCapability capability) {
        // Only numerical attributes and a binominal label are declared; every other capability
        // returns false.
        if (capability.equals(OperatorCapability.NUMERICAL_ATTRIBUTES)) {
            return true;
        }
        if (capability.equals(OperatorCapability.BINOMINAL_LABEL)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canCalculateWeights() {
        // Weights are produced by postProcessModel, which delivers the model coefficients on the
        // weights port.
        return true;
    }

    @Override
    protected void performAdditionalChecks() {
        // An UndefinedParameterError from any read below ends these checks silently.
        // super.performAdditionalChecks still runs afterwards.
        try {
            try {
                // Reuses the same check as checkPreconditions. Here the UserError becomes a setup
                // error with a quick fix on the optimizer parameter instead of stopping the
                // process.
                checkForNotSupportedOptimizerParameter();
            } catch (UserError e) {
                addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
                        List.of(new ParameterSettingQuickFix(this, PARAMETER_OPTIMIZER, "change_parameter", PARAMETER_OPTIMIZER)),
                        "parameter_logreg_sgd_optimizer_deprecated"));
            }

            // The integer parameter is read as a double and compared exactly with 0, and only
            // while the selected optimizer is L-BFGS. For example, 0 corrections with L-BFGS
            // selected gives a "parameter_zero_value" error with a quick fix on
            // number_of_corrections, while 1 passes.
            if (getParameterAsDouble(PARAMETER_NUM_CORRECTIONS) == 0 &&
                    SparkLogisticRegressionParameter.Optimizer.OPTIMIZER_LBFGS.equals(SparkLogisticRegressionParameter.Optimizer.values()[getParameterAsInt(PARAMETER_OPTIMIZER)])) {
                addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
                        Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_NUM_CORRECTIONS, "change_parameter", PARAMETER_NUM_CORRECTIONS)),
                        "parameter_zero_value", PARAMETER_NUM_CORRECTIONS));
            }
        } catch (UndefinedParameterError e){

        }
        super.performAdditionalChecks();
    }

    @Override
    protected void checkPreconditions(HadoopExampleSet inputHes) throws UserError {
        // Base-class checks run first. The optimizer check then throws before setupAlgorithmParams
        // can use the index.
        super.checkPreconditions(inputHes);
        //check parameters
        checkForNotSupportedOptimizerParameter();
    }

    private void checkForNotSupportedOptimizerParameter() throws UserError {
        // A negative category index cannot address Optimizer.values(), so it is rejected here with
        // a UserError naming the parameter and its current value.
        if(getParameterAsInt(PARAMETER_OPTIMIZER) < 0) {
            throw new UserError(this, 207, getParameter(PARAMETER_OPTIMIZER), PARAMETER_OPTIMIZER, "Select another optimizer.");
        }
    }

    @Override
    protected LogisticRegressionModel convertModelFromMTO(LogisticRegressionMTO mto, HadoopExampleSet inputHes) throws OperatorException {
        // Extract model
        Map<String, Double> weightsMap = mto.getWeightsMap();
        // The intercept flag comes from the transfer object, not from the parameter, so the array
        // layout follows what the job reports.
        boolean addIntercept = mto.shouldAddIntercept();
        double[] beta;
        // When an intercept is present, it occupies one extra slot at the end. For example, 3
        // weights give an array of length 4 with the intercept at index 3 and the weights at 0 to
        // 2.
        if (addIntercept){
            // beta must have an intercept element, and the intercept element must be stored as the last element
            beta = new double[weightsMap.size() + 1];
            beta[weightsMap.size()] = mto.getIntercept();
        } else {
            beta = new double[weightsMap.size()];
        }
        int i = 0;
        // Weights are looked up by attribute name and placed in attribute iteration order.
        // postProcessModel relies on this same order when it maps coefficients back to names.
        for (Attribute feature : inputHes.attributes){
            beta[i++] = weightsMap.get(feature.getName());;
        }
        // No variances are taken from the transfer object. The array is still sized to match beta
        // and filled with NaN for the model constructor.
        double[] dontCareVarianceArray = new double[beta.length];
        Arrays.fill(dontCareVarianceArray, Double.NaN);
        return new LogisticRegressionModel(inputHes, beta, dontCareVarianceArray, addIntercept);
    }

    @Override
    protected ParameterTransferObject<SparkLogisticRegressionParameter> setupAlgorithmParams(HadoopExampleSet inputHes) throws OperatorException {
        // Maps the category index to the enum by ordinal, so OPTIMIZERS and Optimizer must stay in
        // the same order.
        SparkLogisticRegressionParameter.Optimizer optimizer = SparkLogisticRegressionParameter.Optimizer.values()[getParameterAsInt(PARAMETER_OPTIMIZER)];
        int numIterations = getParameterAsInt(PARAMETER_NUM_ITERATIONS);
        // Read even when hidden by the updater condition. It then holds the 0.0 default.
        double regParam = getParameterAsDouble(PARAMETER_REGULARIZATION);
        boolean addIntercept = getParameterAsBoolean(PARAMETER_ADD_INTERCEPT);
        boolean useFeatureScaling = getParameterAsBoolean(PARAMETER_USE_FEATURE_SCALING);
        SparkLogisticRegressionParameter.Updater updater = SparkLogisticRegressionParameter.Updater.values()[getParameterAsInt(PARAMETER_UPDATER)];
        double convergenceTol = getParameterAsDouble(PARAMETER_CONVERGENCE_TO_L_LBFGS);
        int numCorrections = getParameterAsInt(PARAMETER_NUM_CORRECTIONS);

        Attribute labelAttrb = inputHes.getAttributes().getLabel();

        NominalMapping exploredLabelMapping = labelAttrb.getMapping();
        String positiveLabel = exploredLabelMapping.getPositiveString();
        String negativeLabel = exploredLabelMapping.getNegativeString();
        // When neither a positive nor a negative value is known, only a warning is logged and
        // training continues.
        if (positiveLabel == null && negativeLabel == null) {
            this.logWarning("The positive and negative values for the attribute " + labelAttrb.getName()
                    + " is unknown. To avoid exploring them here, please use the Remap Binominals operator.");
            //TODO check label attributes with read from mappings
        } else {
            // Exactly one known value means the label has fewer than two distinct values, so
            // training stops with an OperatorException.
            if (positiveLabel == null || negativeLabel == null) {
                throw new OperatorException("The label attribute " + labelAttrb.getName()
                        + " has less then 2 different values!");
            } else {
                // With both values known, a mapping larger than 2 is rejected. For example,
                // {"yes","no"} passes, while {"yes","no","maybe"} throws.
                if (exploredLabelMapping.size() > 2) {
                    throw new OperatorException("The label attribute " + labelAttrb.getName()
                            + " has more then 2 different values!");
                }
            }
        }

        // Enum parameters are sent by name(), so the receiving side must resolve them by constant
        // name, not by ordinal.
        ParameterTransferObject<SparkLogisticRegressionParameter> runnerParams = new ParameterTransferObject<>();
        runnerParams.setParameter(SparkLogisticRegressionParameter.ITERATIONS, numIterations);
        runnerParams.setParameter(SparkLogisticRegressionParameter.REG_PARAM, regParam);
        runnerParams.setParameter(SparkLogisticRegressionParameter.ADD_INTERCEPT, addIntercept);
        runnerParams.setParameter(SparkLogisticRegressionParameter.OPTIMIZER, optimizer.name());
        runnerParams.setParameter(SparkLogisticRegressionParameter.USE_FEATURE_SCALING, useFeatureScaling);
        runnerParams.setParameter(SparkLogisticRegressionParameter.CONVERGENCE_TOL, convergenceTol);
        runnerParams.setParameter(SparkLogisticRegressionParameter.NUM_CORRECTIONS, numCorrections);
        runnerParams.setParameter(SparkLogisticRegressionParameter.UPDATER, updater.name());
        return runnerParams;
    }

    @Override
    protected void postProcessModel(LogisticRegressionModel model, HadoopExampleSet inputHes) {
        // Coefficient index i matches the i-th attribute because convertModelFromMTO filled beta
        // in this same order. An intercept stored after the last attribute is never read here.
        AttributeWeights weights = new AttributeWeights();
        int index = 0;
        for (Attribute feature : inputHes.attributes){
            weights.setWeight(feature.getName(), model.getCoefficients()[index++]);
        }
        // The weights object goes out on the output port named "weights".
        this.getOutputPorts().getPortByName("weights").deliver(weights);
    }

}
