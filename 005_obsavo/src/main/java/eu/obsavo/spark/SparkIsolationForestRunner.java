/*
 * Trains an isolation forest on the input data frame and writes its outlier predictions, after
 * rejecting input that is empty or has missing feature values. main creates a runner, passes the
 * string returned by the inherited init to trainModelAndDetectOutliers, hands any exception to
 * processException and calls close in every case. trainModelAndDetectOutliers runs the checks,
 * then delegates fitting and output writing to SparkIsolationForestHelper. A Hadoop
 * InvalidInputException raised while loading the input is reported as an empty input data set.
 */
package eu.obsavo.spark;

import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkIsolationForestParameter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.SparkException;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * The Isolation Forest algorithm runner class.
 *
 */
public class SparkIsolationForestRunner extends AbstractSparkRunner {

	private static final Logger log = LogManager.getLogger(SparkIsolationForestRunner.class);

	public static void main(String[] encodedArgs) throws SparkException {

		try {
			SparkIsolationForestRunner runner = new SparkIsolationForestRunner();
			runner.trainModelAndDetectOutliers(init(encodedArgs));
		} catch (Exception ex) {
			processException(ex);
		} finally {
			close();
		}
	}

	public void trainModelAndDetectOutliers(String ptoStr) throws SparkException {
		ParameterTransferObject<SparkIsolationForestParameter> pto = new ParameterTransferObject(ptoStr, SparkIsolationForestParameter.class);
		log.info("pto:\n" + pto);
		try {
			// Cached because the data is scanned up to three times: by the emptiness check, by the
			// missing-value filter and by the forest fitting.
			Dataset<Row> inputData = getInputAsDataFrame().cache();
			if(inputData.rdd().isEmpty()){
				throwEmptyInputDataset();
			}
			checkForMissingAttributes(inputData);
			SparkIsolationForestHelper sparkIsolationForestHelper = new SparkIsolationForestHelper();
			sparkIsolationForestHelper.trainModelAndDetectOutliers(pto, inputData, exampleSetOutputDirectory, featureColumns);
		} catch ( Exception e) {
			//Check whether the exception is an InvalidInputException
			if (e.getClass().getName().equals("org.apache.hadoop.mapred.InvalidInputException")) {
				//empty file input exception
				log.error("An error occured while trying to load input data set. Concluding empty input dataset.", e);
				// throwEmptyInputDataset always throws, so only other exceptions reach the
				// rethrow.
				throwEmptyInputDataset();
			}
			throw e;
		}
	}

	private void throwEmptyInputDataset() throws SparkException {
		throw new SparkException(createInputException("Input data set is empty. Please provide a non-empty dataset."));
	}

	/**
	 * Builds one predicate "c1 IS NULL OR c2 IS NULL OR ..." over all feature columns; for columns
	 * a, b, c a row with only b null still matches. With no feature columns the check is skipped.
	 */
	private void checkForMissingAttributes(Dataset<Row> inputData) throws SparkException {
		// Map columns to null predicates
		if (featureColumns.length > 0) {
			String firstFeatureColumn = featureColumns[0];
			Column anyFeatureNullPredicate = isColumnNullPredicate(inputData, firstFeatureColumn);


			// Create disjunct of the null predicates
			for(int i = 1; i < featureColumns.length; i++){
				anyFeatureNullPredicate = anyFeatureNullPredicate.or(isColumnNullPredicate(inputData, featureColumns[i]));
			}

			// Filter incomplete records
			Dataset<Row> rowsWithMissingAttributes = inputData.filter(anyFeatureNullPredicate);
			// If not empty throw exception.
			if (!rowsWithMissingAttributes.rdd().isEmpty()) throw new SparkException(createInputException("Isolation forest cannot tolerate missing attribute values. Please remove or correct incomplete examples before using this operator."));

		}
	}
	
	/**
	 * The column is resolved against inputData, so a feature name that is not a column of the data
	 * fails here rather than during filtering.
	 */
	private static Column isColumnNullPredicate(Dataset<Row> inputData, String columnName){
		return inputData.col(columnName).isNull();
	}
}
