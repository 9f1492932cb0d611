/*
 * Fits a linear, lasso or ridge regression with stochastic gradient descent and returns its
 * weights and intercept as a LinearRegressionMTO, which main persists. main passes the string
 * returned by init to learn, sends any exception to processException and calls close in every
 * case. learn reads all settings, configures the chosen algorithm and its GradientDescent
 * optimizer, prepares labeled points and converts the trained model. A nominal label is first
 * mapped to numbers via discovered distinct values, and those mappings travel with the model.
 */
package eu.obsavo.spark;

import eu.obsavo.transfer.model.LinearRegressionMTO;
import eu.obsavo.transfer.model.ModelTransferObject;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkLinearRegressionParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.mllib.optimization.GradientDescent;
import org.apache.spark.mllib.regression.GeneralizedLinearAlgorithm;
import org.apache.spark.mllib.regression.GeneralizedLinearModel;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.mllib.regression.LassoWithSGD;
import org.apache.spark.mllib.regression.LinearRegressionWithSGD;
import org.apache.spark.mllib.regression.RidgeRegressionWithSGD;

/**
 * The Spark Linear Regression learner.
 *
 */
public class SparkLinearRegressionRunner extends AbstractSparkRunner {

	public static void main(String[] encodedArgs) throws SparkException {

		try {
			persistModel(learn(init(encodedArgs)));
		} catch (Exception ex) {
			processException(ex);
		} finally {
			close();
		}
	}

	public static ModelTransferObject learn(String ptoStr) throws SparkException {
		ParameterTransferObject<SparkLinearRegressionParameter> pto = new ParameterTransferObject(ptoStr, SparkLinearRegressionParameter.class);
		System.out.println("pto:\n" + pto);

		// valueOf throws IllegalArgumentException for a name that is not a Method constant, before
		// the explicit check below is reached.
		SparkLinearRegressionParameter.Method method = SparkLinearRegressionParameter.Method.valueOf(pto.getParameterAsString(SparkLinearRegressionParameter.METHOD));
		int numIterations = pto.getParameterAsInteger(SparkLinearRegressionParameter.ITERATIONS);
		double regParam = pto.getParameterAsDouble(SparkLinearRegressionParameter.REG_PARAM);
		boolean addIntercept = pto.getParameterAsBoolean(SparkLinearRegressionParameter.ADD_INTERCEPT);
		boolean useFeatureScaling = pto.getParameterAsBoolean(SparkLinearRegressionParameter.USE_FEATURE_SCALING);

		double stepSize = pto.getParameterAsDouble(SparkLinearRegressionParameter.STEP_SIZE);
		double miniBatchFraction = pto.getParameterAsDouble(SparkLinearRegressionParameter.MINI_BATCH_FRACTION);
		double convergenceTol = pto.getParameterAsDouble(SparkLinearRegressionParameter.CONVERGENCE_TOL);

		GeneralizedLinearAlgorithm<? extends GeneralizedLinearModel> linreg = null;

		if (method == SparkLinearRegressionParameter.Method.LINEAR_REGRESSION) {
			// linear regression
			linreg = new LinearRegressionWithSGD(stepSize, numIterations, regParam, miniBatchFraction);
		} else if (method == SparkLinearRegressionParameter.Method.LASSO_REGRESSION) {
			// lasso
			linreg = new LassoWithSGD(stepSize, numIterations, regParam, miniBatchFraction);
		} else if (method == SparkLinearRegressionParameter.Method.RIDGE_REGRESSION) {
			// ridge
			linreg = new RidgeRegressionWithSGD(stepSize, numIterations, regParam, miniBatchFraction);
		} else {
			// Covers any Method constant other than the three handled above.
			throw new IllegalArgumentException("Invalid regression method! Valid methods are Linear, Lasso and Ridge.");
		}

		// Step size, mini-batch fraction and iterations are set on the optimizer directly as well
		// as passed to the constructor.
		GradientDescent sgd = (GradientDescent) linreg.optimizer();
		sgd.setStepSize(stepSize)
		.setMiniBatchFraction(miniBatchFraction)
		.setNumIterations(numIterations);
		// For plain linear regression setRegParam is not called here.
		if (method != SparkLinearRegressionParameter.Method.LINEAR_REGRESSION) {
			sgd.setRegParam(regParam);
		}
		sgd.setConvergenceTol(convergenceTol);
		linreg.setIntercept(addIntercept);
		linreg.setFeatureScaling(useFeatureScaling);

		JavaRDD<String[]> splittedInputRDD = getInputAsRDD();

		// Stays empty for a numeric label, so getLabeledPointRDD then receives no mappings.
		Map<Integer, List<String>> distinctValues = new HashMap<>();
		if (isNominal[labelIndex]) {
			distinctValues = discoverLabelMappings(splittedInputRDD, true);
			// checkMissingLabel returns a new RDD, so the reassignment is needed for its result to
			// be used.
			splittedInputRDD = checkMissingLabel(splittedInputRDD, distinctValues);
			checkBinominalLabel(distinctValues);
		}

		JavaRDD<LabeledPoint> parsedData = getLabeledPointRDD(splittedInputRDD, distinctValues);
		// Cached because SGD makes one pass over the data per iteration.
		parsedData.cache();

		GeneralizedLinearModel model = linreg.run(parsedData.rdd());
		return convertLinearRegressionModel(featureColumns, model, addIntercept, distinctValues);
	}

	/**
	 * Builds the transfer object from the weight array, the intercept, the intercept flag and the
	 * label mappings rekeyed by convertNominalMappings.
	 */
	private static ModelTransferObject convertLinearRegressionModel(String featureNames[], GeneralizedLinearModel model, boolean addIntercept,
			Map<Integer, List<String>> distinctValues) {
		Map<String, List<String>> mappings = convertNominalMappings(distinctValues);
		LinearRegressionMTO lrmto = new LinearRegressionMTO(featureColumns, model.weights().toArray(), model.intercept(), addIntercept, mappings);
		return lrmto;
	}
}
