/*
 * Trains a binary logistic regression with L-BFGS and returns its weights and intercept as a
 * LogisticRegressionMTO, which main persists. main passes the string returned by init to learn,
 * sends any exception to processException and calls close in every case. learn configures the
 * LBFGS optimizer and its updater from the parameters, maps the label to numbers, checks it, and
 * fits the model. Unlike the linear regression runner, the label is always run through
 * discoverLabelMappings, whatever its attribute type.
 */
package eu.obsavo.spark;

import eu.obsavo.transfer.model.LogisticRegressionMTO;
import eu.obsavo.transfer.model.ModelTransferObject;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkLogisticRegressionParameter;

import java.util.List;
import java.util.Map;

import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.mllib.classification.LogisticRegressionModel;
import org.apache.spark.mllib.classification.LogisticRegressionWithLBFGS;
import org.apache.spark.mllib.optimization.L1Updater;
import org.apache.spark.mllib.optimization.LBFGS;
import org.apache.spark.mllib.optimization.SimpleUpdater;
import org.apache.spark.mllib.optimization.SquaredL2Updater;
import org.apache.spark.mllib.optimization.Updater;
import org.apache.spark.mllib.regression.GeneralizedLinearAlgorithm;
import org.apache.spark.mllib.regression.LabeledPoint;

/**
 * The Spark Logistic Regression learner.
 *
 */
public class SparkLogisticRegressionRunner extends AbstractSparkRunner {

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
		ParameterTransferObject<SparkLogisticRegressionParameter> pto = new ParameterTransferObject(ptoStr, SparkLogisticRegressionParameter.class);
		System.out.println("pto:\n" + pto);

		int numIterations = pto.getParameterAsInteger(SparkLogisticRegressionParameter.ITERATIONS);
		double regParam = pto.getParameterAsDouble(SparkLogisticRegressionParameter.REG_PARAM);
		// valueOf throws IllegalArgumentException for a name that is not an Updater constant,
		// before the explicit check below is reached.
		SparkLogisticRegressionParameter.Updater updater = SparkLogisticRegressionParameter.Updater.valueOf(pto.getParameterAsString(SparkLogisticRegressionParameter.UPDATER));

		boolean addIntercept = pto.getParameterAsBoolean(SparkLogisticRegressionParameter.ADD_INTERCEPT);
		boolean useFeatureScaling = pto.getParameterAsBoolean(SparkLogisticRegressionParameter.USE_FEATURE_SCALING);
		double convergenceTol = pto.getParameterAsDouble(SparkLogisticRegressionParameter.CONVERGENCE_TOL);

		int numCorrections = pto.getParameterAsInteger(SparkLogisticRegressionParameter.NUM_CORRECTIONS);


		GeneralizedLinearAlgorithm<LogisticRegressionModel> logreg = new LogisticRegressionWithLBFGS();
		// The optimizer is cast to LBFGS so iterations, corrections, tolerance and regularization
		// can be set on it directly.
		LBFGS lbfgs = (LBFGS) logreg.optimizer();
		lbfgs.setConvergenceTol(convergenceTol).setNumCorrections(numCorrections).setNumIterations(numIterations).setRegParam(regParam);
		// L1Updater gives an L1 penalty, SquaredL2Updater an L2 penalty and SimpleUpdater no
		// penalty, so regParam has no effect with the simple updater.
		if (updater.equals(SparkLogisticRegressionParameter.Updater.L1_UPDATER)) {
			Updater u = new L1Updater();
			lbfgs.setUpdater(u);
		} else if (updater.equals(SparkLogisticRegressionParameter.Updater.L2_UPDATER)) {
			Updater u = new SquaredL2Updater();
			lbfgs.setUpdater(u);
		} else if (updater.equals(SparkLogisticRegressionParameter.Updater.SIMPLE_UPDATER)) {
			Updater u = new SimpleUpdater();
			lbfgs.setUpdater(u);
		} else {
			throw new IllegalArgumentException("Invalid updater! Valid updaters are Simple, L1 and Squared L2.");
		}

		logreg.setIntercept(addIntercept);
		logreg.setFeatureScaling(useFeatureScaling);

		JavaRDD<String[]> splittedInputRDD = getInputAsRDD();

		// Label values are always discovered here, and checkBinominalLabel then checks that the
		// label suits a binary classifier.
		Map<Integer, List<String>> distinctValues = discoverLabelMappings(splittedInputRDD, true);
		// checkMissingLabel returns a new RDD, so the reassignment is needed for its result to be
		// used.
		splittedInputRDD = checkMissingLabel(splittedInputRDD, distinctValues);
		checkBinominalLabel(distinctValues);

		JavaRDD<LabeledPoint> parsedData = getLabeledPointRDD(splittedInputRDD, distinctValues);
		// Cached because L-BFGS passes over the data once per iteration.
		parsedData.cache();

		LogisticRegressionModel model = logreg.run(parsedData.rdd());

		return convertLogisticRegressionModel(featureColumns, model, addIntercept, distinctValues);
	}

	/**
	 * Builds the transfer object from the weight array, the intercept, the intercept flag and the
	 * label mappings rekeyed by convertNominalMappings.
	 */
	private static ModelTransferObject convertLogisticRegressionModel(String featureNames[], LogisticRegressionModel model, boolean addIntercept,
			Map<Integer, List<String>> distinctValues) {
		Map<String, List<String>> mappings = convertNominalMappings(distinctValues);
		ModelTransferObject lrmto = new LogisticRegressionMTO(featureNames, model.weights().toArray(), model.intercept(), addIntercept, mappings);
		return lrmto;
	}
}
