/*
 * Configures a linear support-vector-machine learner that runs in Spark through the same base
 * class as the logistic-regression operator, mirroring its structure. The settings are
 * gradient-descent oriented: step size, mini-batch fraction and convergence tolerance, with no
 * optimizer choice. A zero mini-batch fraction is caught both as a setup error and again when
 * parameters are packed. The returned weight map and intercept are stored in a
 * LogisticRegressionModel. Its coefficients are then delivered as attribute weights in the
 * attribute iteration order used to build them.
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
import com.solrevex.parameter.conditions.NonEqualTypeCondition;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.transfer.model.SupportVectorMachineMTO;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkSupportVectorMachineParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The local model type is LogisticRegressionModel, so SVM weights and intercept use the same beta
 * layout as the logistic-regression learner.
 */
public class SparkSupportVectorMachine extends AbstractSparkPredictionLearner<SparkSupportVectorMachineParameter, SupportVectorMachineMTO, LogisticRegressionModel> {

    /*
    Spark support vector machine GUI parameters
     */
    public static final String PARAMETER_NUM_ITERATIONS = "number_of_iterations";
    /**
     * Per the parameter description, the step shrinks as stepSize/sqrt(iteration). With the
     * default 1.0, iteration 4 uses 0.5.
     */
    public static final String PARAMETER_STEP_SIZE = "step_size";
    /**
     * The allowed range is 0 to 1 inclusive, with a default of 1.0. The value 0 is still rejected
     * by performAdditionalChecks and setupAlgorithmParams.
     */
    public static final String PARAMETER_MINIBATCH_FRACTION = "minibatch_fractions";
    public static final String PARAMETER_REGULARIZATION = "regularization_parameter";
    public static final String PARAMETER_ADD_INTERCEPT = "add_intercept";
    public static final String PARAMETER_USE_FEATURE_SCALING = "use_feature_scaling";
    public static final String PARAMETER_UPDATER = "updater";
    /**
     * Unlike the L-BFGS tolerance of the logistic-regression learner, this tolerance is capped at
     * 1.0 and has no visibility condition.
     */
    public static final String PARAMETER_CONVERGENCE_TO_L = "convergence_to_L";
    public static final double DEFAULT_CONVERGENCE_TO_L = 1.0E-4;

    /**
     * The order must match the ordinals of SparkSupportVectorMachineParameter.Updater, because the
     * selected index is turned into the enum with values()[index].
     */
    public static final String[] UPDATERS = new String[] {"Simple Updater", "L1 Updater", "Squared L2 Updater"};

    public SparkSupportVectorMachine(OperatorDescription description) {
        // The operation constant tells the base class which Spark job trains this model.
        super(description, SparkOperation.SupportVectorMachine);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        ParameterType type = null;


        types.add(new ParameterTypeInt(
                PARAMETER_NUM_ITERATIONS,
                "Number of iterations of gradient descent to run.",
                0,
                Integer.MAX_VALUE,
                100,
                false
                ));

        type = new ParameterTypeDouble(PARAMETER_STEP_SIZE,
                "The initial step size of SGD for the first step. " +
                        "Default 1.0. In subsequent steps, the step size will decrease with stepSize/sqrt(current_iteration_number).",
                0.0, Double.MAX_VALUE, 1.0, false);
        types.add(type);

        // A fraction of 1.0 uses the whole data set in every iteration; smaller values sample part
        // of it per step.
        type = new ParameterTypeDouble(PARAMETER_MINIBATCH_FRACTION,
                "Fraction of the input data set that should be used for one iteration of SGD. " +
                        "Default 1.0 (corresponding to deterministic/classical gradient descent)",
                0.0, 1.0,
                1.0, false);
        types.add(type);

        type = new ParameterTypeDouble(PARAMETER_CONVERGENCE_TO_L,
                "Set the convergence tolerance of iterations. Default 1E-4. " +
                        "Smaller value will lead to higher accuracy with the cost of more iterations. " +
                        "This parameter is only available in Spark 1.5 or later. For earlier Spark versions it is skipped.",
                0, 1.0, DEFAULT_CONVERGENCE_TO_L, false);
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

        types.add(new ParameterTypeCategory(PARAMETER_UPDATER,
                "Set the updater function to actually perform a gradient step in a given direction. " +
                        "The updater is responsible to perform the update from the regularization term as well, " +
                        "and therefore determines what kind or regularization is used, if any.",
                UPDATERS,
                SparkSupportVectorMachineParameter.Updater.SIMPLE_UPDATER.ordinal(),
                true));

        type = new ParameterTypeDouble(PARAMETER_REGULARIZATION,
                "The regularization parameter.",
                0.0, Double.MAX_VALUE, 0.0, true);
        // The regularization parameter is shown only when an updater other than "Simple Updater"
        // is selected. When hidden, its 0.0 default is still sent.
        type.registerDependencyCondition(new NonEqualTypeCondition(this, PARAMETER_UPDATER, UPDATERS, false, SparkSupportVectorMachineParameter.Updater.SIMPLE_UPDATER.ordinal()));
        types.add(type);

        return types;
    }

    @Override
    public boolean supportsCapability(OperatorCapability capability) {
        // Declares numerical attributes and a binominal label; any other capability returns false.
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
        return true;
    }

    @Override
    protected void performAdditionalChecks() {
        try {
            // This is an exact comparison with zero, so a tiny positive fraction such as 1e-9
            // passes. If the parameter is undefined, the UndefinedParameterError is swallowed and
            // the super checks still run.
            if (getParameterAsDouble(PARAMETER_MINIBATCH_FRACTION) == 0) {
                addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
                        Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_MINIBATCH_FRACTION, "change_parameter", PARAMETER_MINIBATCH_FRACTION)),
                        "parameter_zero_value", PARAMETER_MINIBATCH_FRACTION));
            }
        } catch (UndefinedParameterError e){

        }
        super.performAdditionalChecks();
    }

    @Override
    protected LogisticRegressionModel convertModelFromMTO(SupportVectorMachineMTO mto, HadoopExampleSet inputHes) throws OperatorException {
        // Extract model
        Map<String, Double> weightsMap = mto.getWeightsMap();
        boolean addIntercept = mto.shouldAddIntercept();
        double[] beta;
        // An intercept, when reported by the transfer object, goes in the last slot. For example,
        // 2 weights give an array of length 3 with the intercept at index 2.
        if (addIntercept){
            // beta must have an intercept element, and the intercept element must be stored as the last element
            beta = new double[weightsMap.size() + 1];
            beta[weightsMap.size()] = mto.getIntercept();
        } else {
            beta = new double[weightsMap.size()];
        }
        int i = 0;
        // Weights are filled by attribute name in iteration order, which is the order
        // postProcessModel uses to map coefficients back to names.
        for (Attribute feature : inputHes.attributes){
            beta[i++] = weightsMap.get(feature.getName());;
        }
        // The transfer object provides no variances. NaN fills an array the same length as beta
        // for the model constructor.
        double[] dontCareVarianceArray = new double[beta.length];
        Arrays.fill(dontCareVarianceArray, Double.NaN);
        return new LogisticRegressionModel(inputHes, beta, dontCareVarianceArray, addIntercept);
    }

    @Override
    protected ParameterTransferObject<SparkSupportVectorMachineParameter> setupAlgorithmParams(HadoopExampleSet inputHes) throws OperatorException {
        int numIterations = getParameterAsInt(PARAMETER_NUM_ITERATIONS);
        double regParam = getParameterAsDouble(PARAMETER_REGULARIZATION);
        boolean addIntercept = getParameterAsBoolean(PARAMETER_ADD_INTERCEPT);
        boolean useFeatureScaling = getParameterAsBoolean(PARAMETER_USE_FEATURE_SCALING);
        // Maps the category index to the Updater enum by ordinal, so UPDATERS must list the
        // updaters in enum order.
        SparkSupportVectorMachineParameter.Updater updater = SparkSupportVectorMachineParameter.Updater.values()[getParameterAsInt(PARAMETER_UPDATER)];
        double stepSize = getParameterAsDouble(PARAMETER_STEP_SIZE);
        double minibatchFraction = getParameterAsDouble(PARAMETER_MINIBATCH_FRACTION);
        // This repeats the setup-time zero check at run time. It throws a UserError carrying the
        // parameter name and the offending value.
        if (minibatchFraction == 0) {
            //should be already checked in the operator itself, just in case
            throw new UserError(this, 116, PARAMETER_MINIBATCH_FRACTION, minibatchFraction);
        }
        double convergenceTol = getParameterAsDouble(PARAMETER_CONVERGENCE_TO_L);

        Attribute labelAttrb = inputHes.getAttributes().getLabel();

        NominalMapping exploredLabelMapping = labelAttrb.getMapping();
        String positiveLabel = exploredLabelMapping.getPositiveString();
        String negativeLabel = exploredLabelMapping.getNegativeString();
        // With no known positive or negative value, only a warning is logged. One missing value
        // means fewer than two classes, and a mapping larger than 2 means too many; both throw.
        if (positiveLabel == null && negativeLabel == null) {
            this.logWarning("The positive and negative values for the attribute " + labelAttrb.getName()
                    + " is unknown. To avoid exploring them here, please use the Remap Binominals operator.");
        } else {
            if (positiveLabel == null || negativeLabel == null) {
                throw new OperatorException("The label attribute " + labelAttrb.getName()
                        + " has less then 2 different values!");
            } else {
                if (exploredLabelMapping.size() > 2) {
                    throw new OperatorException("The label attribute " + labelAttrb.getName()
                            + " has more then 2 different values!");
                }
            }
        }

        // The keys differ from the logistic-regression learner: step size and mini-batch fraction
        // are sent, while optimizer and corrections are not. The updater is sent as its enum name.
        ParameterTransferObject<SparkSupportVectorMachineParameter> runnerParams = new ParameterTransferObject<>();
        runnerParams.setParameter(SparkSupportVectorMachineParameter.ITERATIONS, numIterations);
        runnerParams.setParameter(SparkSupportVectorMachineParameter.REG_PARAM, regParam);
        runnerParams.setParameter(SparkSupportVectorMachineParameter.ADD_INTERCEPT, addIntercept);
        runnerParams.setParameter(SparkSupportVectorMachineParameter.USE_FEATURE_SCALING, useFeatureScaling);
        runnerParams.setParameter(SparkSupportVectorMachineParameter.MINI_BATCH_FRACTION, minibatchFraction);
        runnerParams.setParameter(SparkSupportVectorMachineParameter.CONVERGENCE_TOL, convergenceTol);
        runnerParams.setParameter(SparkSupportVectorMachineParameter.STEP_SIZE, stepSize);
        runnerParams.setParameter(SparkSupportVectorMachineParameter.UPDATER, updater.name());
        return runnerParams;
    }

    @Override
    protected void postProcessModel(LogisticRegressionModel model, HadoopExampleSet inputHes) {
        AttributeWeights weights = new AttributeWeights();
        int index = 0;
        for (Attribute feature : inputHes.attributes){
            // Index i refers to the i-th attribute because beta was filled in this order. An
            // intercept in the final slot is left out of the weights.
            weights.setWeight(feature.getName(), model.getCoefficients()[index++]);
        }
        // The attribute weights are delivered on the output port named "weights".
        this.getOutputPorts().getPortByName("weights").deliver(weights);
    }

}
