/*
 * Runs Spark linear regression, Lasso or ridge regression as a prediction learner.
 * setupAlgorithmParams checks the label, the attributes and the minibatch fraction, then packs all
 * settings into a ParameterTransferObject keyed by SparkLinearRegressionParameter.
 * convertModelFromMTO rebuilds a LinearRegressionModel from the weight map and intercept in the
 * returned LinearRegressionMTO. postProcessModel then delivers each attribute's coefficient as an
 * attribute weight. Both conversion steps walk inputHes.attributes in the same order, so
 * coefficient i belongs to the i-th attribute, and any intercept sits after the last of them.
 */
package eu.obsavo.operator.spark;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.functions.LinearRegressionModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.NonEqualTypeCondition;
import com.solrevex.tools.Ontology;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.transfer.model.LinearRegressionMTO;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkLinearRegressionParameter;
import eu.obsavo.transfer.parameter.SparkLinearRegressionParameter.Method;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SparkLinearRegression extends AbstractSparkPredictionLearner<SparkLinearRegressionParameter, LinearRegressionMTO, LinearRegressionModel> {

	public static final String PARAMETER_METHOD = "regression_method";
	public static final String PARAMETER_NUM_ITERATIONS = "number_of_iterations";
	public static final String PARAMETER_STEP_SIZE = "step_size";
	public static final String PARAMETER_CONVERGENCE_TO_L = "convergence_to_L";
	public static final double DEFAULT_CONVERGENCE_TO_L = 1.0E-3;
	public static final String PARAMETER_MINIBATCH_FRACTION = "minibatch_fractions";
	public static final String PARAMETER_REGULARIZATION = "regularization_parameter";
	public static final String PARAMETER_ADD_INTERCEPT = "add_intercept";
	public static final String PARAMETER_USE_FEATURE_SCALING = "use_feature_scaling";

	/**
	 * The position of each entry must match the ordinal of the corresponding Method constant. The
	 * chosen index is turned back into a constant with Method.values()[index], and the default and
	 * the dependency condition are both given as ordinals.
	 */
	public static final String[] METHODS = new String[] {
			"Linear Regression",
			"Lasso",
			"Ridge Regression"
	};

	public SparkLinearRegression(OperatorDescription description) {
		super(description, SparkOperation.LinearRegression);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Starts from the superclass's list and appends to it, so this operator's own parameters
		// come after the inherited ones.
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type = null;

		types.add(new ParameterTypeCategory(PARAMETER_METHOD,
				"Various regression methods are derived by using different types of regularization: "
						+ "ordinary least squares or linear least squares uses no regularization; ridge regression uses L2 "
						+ "regularization; and Lasso uses L1 regularization.", METHODS, Method.LINEAR_REGRESSION.ordinal(), false));

		types.add(new ParameterTypeInt(
				PARAMETER_NUM_ITERATIONS,
				"Number of iterations of gradient descent to run.", 0, Integer.MAX_VALUE, 100, false));

		types.add(new ParameterTypeDouble(
				PARAMETER_STEP_SIZE,
				"The initial step size of SGD for the first step. Default 0.1. In subsequent steps, the step size will decrease with stepSize/sqrt(current_iteration_number). This parameter should be &lt; 1.0. Lower step size requires higher number of iterations. In this case the algorithm will generally converge slower but results in a better model.  ",
				0, Double.MAX_VALUE, 0.1, false));

		types.add(new ParameterTypeDouble(
				PARAMETER_CONVERGENCE_TO_L,
				"Set the convergence tolerance of iterations. Default 1E-3. Smaller value will lead to higher accuracy with the cost of more iterations. This parameter is only available in Spark 1.5 or later. For earlier Spark versions it is skipped.",
				0, 1, DEFAULT_CONVERGENCE_TO_L, false));

		// The range allows 0, but setupAlgorithmParams rejects 0, so the smallest usable fraction
		// lies just above it.
		types.add(new ParameterTypeDouble(
				PARAMETER_MINIBATCH_FRACTION,
				"Fraction of the input data set that should be used for one iteration of SGD. Default 1.0 (corresponding to deterministic/classical gradient descent)",
				0, 1, 1, false));

		types.add(new ParameterTypeBoolean(
				PARAMETER_ADD_INTERCEPT, "Set if the algorithm should add an intercept.", true, true));

		types.add(new ParameterTypeBoolean(
				PARAMETER_USE_FEATURE_SCALING, "Scaling columns to unit variance as a heuristic to reduce the condition number: "
				+ "During the optimization process, the convergence (rate) depends on the condition number of the training dataset. "
				+ "Scaling the variables often reduces this condition number heuristically, thus improving the convergence rate. "
				+ "Without reducing the condition number, some training datasets mixing the columns with different scales may not be able to converge. "
				+ "Here, if useFeatureScaling is enabled, Spark will standardize the training features by dividing the variance of each column (without subtracting the mean), "
				+ "and train the model in the scaled space. ", true, true));

		type = new ParameterTypeDouble(
				PARAMETER_REGULARIZATION, "The regularization parameter.", 0, Double.MAX_VALUE, 0.01, true);
		// The regularization parameter depends on the method not being Linear Regression, the
		// entry at ordinal 0. Its value is still read and sent whatever method is chosen.
		type.registerDependencyCondition(new NonEqualTypeCondition(this, PARAMETER_METHOD, METHODS, false,
				new int[] { Method.LINEAR_REGRESSION.ordinal() }));
		types.add(type);

		return types;
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		// Only numerical attributes are accepted, and only numerical or binominal labels; every
		// other capability falls to default and gets false.
		switch (capability) {
			case NUMERICAL_ATTRIBUTES:
			case NUMERICAL_LABEL:
			case BINOMINAL_LABEL:
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean canCalculateWeights() {
		return true;
	}

	@Override
	protected LinearRegressionModel convertModelFromMTO(LinearRegressionMTO mto, HadoopExampleSet inputHes) {
		Map<String, Double> weightsMap = mto.getWeightsMap();
		boolean addIntercept = mto.shouldAddIntercept();

		// beta holds one coefficient per weight, plus one trailing slot for the intercept when it
		// is used. Example: 3 weights with an intercept give length 4, where beta[3] is the
		// intercept and beta[0..2] are filled by the loop below.
		double[] beta;
		if (addIntercept) {
			beta = new double[weightsMap.size() + 1];
			beta[weightsMap.size()] = mto.getIntercept();
		} else {
			beta = new double[weightsMap.size()];
		}
		int index = 0;
		// Each attribute's weight is looked up by name, so beta follows the attribute order and
		// not the map's iteration order.
		for (Attribute feature : inputHes.attributes) {
			beta[index++] = weightsMap.get(feature.getName());
		}

		// A single NaN array, one longer than beta (length 5 for the example above), is passed for
		// all five statistics slots of the model, because Spark returns no such statistics.
		double[] dummy = new double[beta.length + 1];
		Arrays.fill(dummy, Double.NaN);
		// Every attribute counts as selected: one true per weight.
		boolean[] selectedAttributes = new boolean[weightsMap.size()];
		Arrays.fill(selectedAttributes, true);
		// The class names stay empty unless the label is binominal. The negative value is passed
		// first and the positive value second.
		String firstClassName = "";
		String secondClassName = "";
		if (inputHes.getAttributes().getLabel().getValueType() == Ontology.BINOMINAL) {
			firstClassName = inputHes.getAttributes().getLabel().getMapping().getNegativeString();
			secondClassName = inputHes.getAttributes().getLabel().getMapping().getPositiveString();
		}

		return new LinearRegressionModel(inputHes, selectedAttributes, beta, dummy, dummy, dummy, dummy, dummy, addIntercept, firstClassName, secondClassName);
	}

	@Override
	protected ParameterTransferObject<SparkLinearRegressionParameter> setupAlgorithmParams(HadoopExampleSet inputHes) throws OperatorException {
		// A missing label gives error 105 and an empty attribute set gives error 106, both before
		// any parameter is read.
		Attribute labelAttrb = inputHes.getAttributes().getLabel();
		if (labelAttrb == null) {
			throw new UserError(this, 105);
		}
		if (inputHes.getAttributes().size() == 0) {
			throw new UserError(this, 106);
		}

		// The category index is mapped to the enum constant; this relies on METHODS and Method
		// having the same order.
		Method method = Method.values()[getParameterAsInt(PARAMETER_METHOD)];
		int numIterations = getParameterAsInt(PARAMETER_NUM_ITERATIONS);
		double regParam = getParameterAsDouble(PARAMETER_REGULARIZATION);
		boolean addIntercept = getParameterAsBoolean(PARAMETER_ADD_INTERCEPT);
		boolean useFeatureScaling = getParameterAsBoolean(PARAMETER_USE_FEATURE_SCALING);

		double stepSize = getParameterAsDouble(PARAMETER_STEP_SIZE);
		double convergenceTol = getParameterAsDouble(PARAMETER_CONVERGENCE_TO_L);
		double minibatchFraction = getParameterAsDouble(PARAMETER_MINIBATCH_FRACTION);

		// A fraction of exactly 0 would use no data in an iteration, so it is rejected with error
		// 116, which names the parameter and its value.
		if (minibatchFraction == 0) {
			throw new UserError(this, 116, PARAMETER_MINIBATCH_FRACTION, minibatchFraction);
		}

		String positiveLabel = "";
		String negativeLabel = "";
		// For a binominal label: if both mapping values are unknown, only a warning is logged and
		// the run continues; if exactly one is unknown, the label has fewer than two values and
		// the run fails; if the mapping holds more than two values, the run also fails.
		if (labelAttrb.getValueType() == Ontology.BINOMINAL) {
			NominalMapping exploredLabelMapping = inputHes.getAttributes().getLabel().getMapping();
			positiveLabel = exploredLabelMapping.getPositiveString();
			negativeLabel = exploredLabelMapping.getNegativeString();
			if (positiveLabel == null && negativeLabel == null) {
				logWarning(
						"The positive and negative values for the attribute " + labelAttrb.getName()
								+ " is unknown. To avoid exploring them here, please use the Remap Binominals operator.");
			} else if (positiveLabel == null || negativeLabel == null) {
				throw new OperatorException("The label attribute " + labelAttrb.getName() + " has less then 2 different values!");
			} else if (exploredLabelMapping.size() > 2) {
				throw new OperatorException("The label attribute " + labelAttrb.getName() + " has more then 2 different values!");
			}
		}

		ParameterTransferObject<SparkLinearRegressionParameter> params = new ParameterTransferObject<>();
		// The method travels as the enum constant's name, not as its ordinal.
		params.setParameter(SparkLinearRegressionParameter.METHOD, method.name());
		params.setParameter(SparkLinearRegressionParameter.ITERATIONS, numIterations);
		params.setParameter(SparkLinearRegressionParameter.REG_PARAM, regParam);
		params.setParameter(SparkLinearRegressionParameter.ADD_INTERCEPT, addIntercept);
		params.setParameter(SparkLinearRegressionParameter.USE_FEATURE_SCALING, useFeatureScaling);
		params.setParameter(SparkLinearRegressionParameter.STEP_SIZE, stepSize);
		params.setParameter(SparkLinearRegressionParameter.CONVERGENCE_TOL, convergenceTol);
		params.setParameter(SparkLinearRegressionParameter.MINI_BATCH_FRACTION, minibatchFraction);
		return params;
	}

	@Override
	protected void postProcessModel(LinearRegressionModel model, HadoopExampleSet inputHes) {
		// Coefficients are read by attribute position, so the trailing intercept slot, when
		// present, is never written as a weight. The weights go out on the output port looked up
		// by the name "weights".
		LinearRegressionModel linearModel = model;
		// create and deliver attribute weights
		AttributeWeights weights = new AttributeWeights();
		int index = 0;
		for (Attribute feature : inputHes.attributes) {
			weights.setWeight(feature.getName(), linearModel.getCoefficients()[index++]);
		}
		getOutputPorts().getPortByName("weights").deliver(weights);
	}
}
