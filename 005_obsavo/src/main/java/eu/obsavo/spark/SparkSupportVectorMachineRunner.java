/*
 * Trains a binary linear SVM with Spark MLlib's stochastic gradient descent and turns the weights
 * and intercept into a transfer object. main runs the same sequence as the other runners: init,
 * learn, persistModel, processException on failure, and close at the end. learn configures the
 * optimizer and algorithm from the parameters before touching any data. It then reads the input as
 * split string rows, discovers the label mappings and replaces the RDD with the one
 * checkMissingLabel returns. Finally it requires a two-valued label, builds LabeledPoints and runs
 * the training.
 */
package eu.obsavo.spark;

import eu.obsavo.transfer.model.ModelTransferObject;
import eu.obsavo.transfer.model.SupportVectorMachineMTO;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkSupportVectorMachineParameter;
import eu.obsavo.transfer.parameter.SparkSupportVectorMachineParameter.Updater;

import java.util.List;
import java.util.Map;

import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.mllib.classification.SVMModel;
import org.apache.spark.mllib.classification.SVMWithSGD;
import org.apache.spark.mllib.optimization.GradientDescent;
import org.apache.spark.mllib.optimization.L1Updater;
import org.apache.spark.mllib.optimization.SimpleUpdater;
import org.apache.spark.mllib.optimization.SquaredL2Updater;
import org.apache.spark.mllib.regression.GeneralizedLinearAlgorithm;
import org.apache.spark.mllib.regression.LabeledPoint;

public class SparkSupportVectorMachineRunner extends AbstractSparkRunner {

	public static void main(String[] encodedArgs) throws SparkException {

		try {
			ModelTransferObject mto = SparkSupportVectorMachineRunner.learn(init(encodedArgs));
			persistModel(mto);
		} catch (Exception ex) {
			processException(ex);
		} finally {
			close();
		}

	}

	// Trains a linear SVM with stochastic gradient descent on the input data
	public static ModelTransferObject learn(String ptoStr) throws SparkException {

		ParameterTransferObject<SparkSupportVectorMachineParameter> pto = new ParameterTransferObject<SparkSupportVectorMachineParameter>(
				ptoStr, SparkSupportVectorMachineParameter.class);
		System.out.println("pto:\n" + pto);

		int numIterations = pto.getParameterAsInteger(SparkSupportVectorMachineParameter.ITERATIONS);
		double regParam = pto.getParameterAsDouble(SparkSupportVectorMachineParameter.REG_PARAM);
		// Updater.valueOf throws IllegalArgumentException for a name that is not an enum constant,
		// so the else branch below only catches constants that this chain does not handle.
		Updater updater = Updater.valueOf(pto.getParameterAsString(SparkSupportVectorMachineParameter.UPDATER));
		boolean addIntercept = pto.getParameterAsBoolean(SparkSupportVectorMachineParameter.ADD_INTERCEPT);
		boolean useFeatureScaling = pto.getParameterAsBoolean(SparkSupportVectorMachineParameter.USE_FEATURE_SCALING);
		double stepSize = pto.getParameterAsDouble(SparkSupportVectorMachineParameter.STEP_SIZE);
		double miniBatchFraction = pto.getParameterAsDouble(SparkSupportVectorMachineParameter.MINI_BATCH_FRACTION);
		double convergenceTol = pto.getParameterAsDouble(SparkSupportVectorMachineParameter.CONVERGENCE_TOL);

		GeneralizedLinearAlgorithm<SVMModel> svm = new SVMWithSGD();
		// SVMWithSGD's optimizer is a GradientDescent. The cast exposes setters, such as the
		// convergence tolerance, that the algorithm itself does not offer.
		GradientDescent sgd = (GradientDescent) svm.optimizer();
		sgd.setStepSize(stepSize).setMiniBatchFraction(miniBatchFraction).setNumIterations(numIterations)
				.setRegParam(regParam);
		sgd.setConvergenceTol(convergenceTol);

		// L1Updater adds L1 regularization, SquaredL2Updater adds squared L2, and SimpleUpdater
		// applies no regularization, so regParam has no effect with the simple updater.
		if (updater.equals(Updater.L1_UPDATER)) {
			sgd.setUpdater(new L1Updater());
		} else if (updater.equals(Updater.L2_UPDATER)) {
			sgd.setUpdater(new SquaredL2Updater());
		} else if (updater.equals(Updater.SIMPLE_UPDATER)) {
			sgd.setUpdater(new SimpleUpdater());
		} else {
			throw new IllegalArgumentException("Invalid updater! Valid updaters are Simple, L1 and Squared L2.");
		}

		svm.setIntercept(addIntercept);
		svm.setFeatureScaling(useFeatureScaling);

		JavaRDD<String[]> splittedInputRDD = getInputAsRDD();
		// prepare example set (nominal value mappings)
		Map<Integer, List<String>> distinctValues = discoverLabelMappings(splittedInputRDD, true);
		// The returned RDD replaces the original, so every later step sees the rows as
		// checkMissingLabel left them.
		splittedInputRDD = checkMissingLabel(splittedInputRDD, distinctValues);
		checkBinominalLabel(distinctValues);
		JavaRDD<LabeledPoint> parsedData = getLabeledPointRDD(splittedInputRDD, distinctValues);
		// SGD makes many passes over the data, one per iteration, so caching avoids rebuilding the
		// points each time.
		parsedData.cache();

		SVMModel model = svm.run(parsedData.rdd());

		return convertSVMModel(featureColumns, model, addIntercept, distinctValues);
	}

	/**
	 * addIntercept is stored with the model because MLlib leaves the intercept at 0.0 when no
	 * intercept was fitted. The mappings let the label indices be read back as their original
	 * values.
	 */
	private static ModelTransferObject convertSVMModel(String[] featureNames, SVMModel model, boolean addIntercept,
			Map<Integer, List<String>> distinctValues) {

		Map<String, List<String>> mappings = convertNominalMappings(distinctValues);

		ModelTransferObject lrmto = new SupportVectorMachineMTO(featureNames, model.weights().toArray(),
				model.intercept(), addIntercept, mappings);

		return lrmto;
	}

}
