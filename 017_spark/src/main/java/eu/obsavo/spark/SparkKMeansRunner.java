/*
 * Trains a k-means model with Spark MLlib on the input rows, writes every row back out with its
 * cluster label appended, and then persists the cluster centers. main passes the string returned
 * by init to trainModelAndClusterData, hands any exception to processException and calls close in
 * every case. The row RDD and the feature RDD are both cached because each one is read more than
 * once: for training, for prediction and for the final zip.
 */
package eu.obsavo.spark;

import com.google.common.base.Joiner;

import eu.obsavo.transfer.model.KMeansMTO;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkKMeansParameter;

import java.util.Collections;

import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.mllib.clustering.KMeans;
import org.apache.spark.mllib.clustering.KMeansModel;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.rdd.RDD;

public class SparkKMeansRunner extends AbstractSparkRunner {

	/**
	 * Because the catch block takes every Exception, main only throws what processException or
	 * close throw themselves.
	 */
	public static void main(String[] encodedArgs) throws SparkException {
		try {
			trainModelAndClusterData(init(encodedArgs));
		} catch (Exception ex) {
			processException(ex);
		} finally {
			close();
		}
	}

	public static void trainModelAndClusterData(String ptoStr) {

		ParameterTransferObject<SparkKMeansParameter> pto = new ParameterTransferObject<>(ptoStr,
				SparkKMeansParameter.class);
		System.out.println("pto:\n" + pto);

		// splittedLines is read twice, once to build the feature vectors and once for the zip, and
		// caching stops the input from being read and split a second time.
		JavaRDD<String[]> splittedLines = getInputAsRDD().cache();
		JavaRDD<Vector> featuresJavaRDD = getFeaturesAsVectorRDD(splittedLines).cache();
		RDD<Vector> featuresRDD = JavaRDD.toRDD(featuresJavaRDD);

		KMeansModel kMeansModel = trainModel(featuresRDD, pto);

		JavaRDD<String> resultLines = createClusteredRDD(splittedLines, featuresJavaRDD, kMeansModel);

		resultLines.saveAsTextFile(exampleSetOutputDirectory);

		KMeansMTO modelMTO = convertKMeansModelToMTO(kMeansModel);
		persistModel(modelMTO);
	}

	private static JavaRDD<String> createClusteredRDD(JavaRDD<String[]> splittedLines, JavaRDD<Vector> featuresJavaRDD,
			KMeansModel kMeansModel) {
		// predict cluster assignments
		JavaRDD<Integer> clusterAssignments = kMeansModel.predict(featuresJavaRDD);

		// combine cluster assignments with original rows and convert to lines in
		// resulting datafile
		final String fieldSeparatorFinal = fieldSeparator;
		// zip pairs elements by position, so this relies on featuresJavaRDD holding exactly one
		// vector per row, in the same partitions and order as splittedLines.
		JavaRDD<String> resultLines = splittedLines.zip(clusterAssignments)
				.map(new ResultTupleToOutputLineFunction(fieldSeparatorFinal));
		return resultLines;
	}

	/**
	 * Five settings are read from the parameter object and chained onto one KMeans builder.
	 */
	private static KMeansModel trainModel(RDD<Vector> featuresRDD, ParameterTransferObject<SparkKMeansParameter> pto) {
		// get parameters from pto
		int k = pto.getParameterAsInteger(SparkKMeansParameter.K);
		int maxIterations = pto.getParameterAsInteger(SparkKMeansParameter.MAX_ITERATIONS);
		int randomSeed = pto.getParameterAsInteger(SparkKMeansParameter.RANDOM_SEED);
		String initializationMode = pto.getParameterAsString(SparkKMeansParameter.INITIALIZATION_MODE);
		Double epsilon = pto.getParameterAsDouble(SparkKMeansParameter.EPSILON);

		// run k-means
		KMeans kMeans = new KMeans().setK(k).setMaxIterations(maxIterations).setInitializationMode(initializationMode)
				.setSeed(randomSeed).setEpsilon(epsilon);
		// run goes over the feature RDD many times while it refines the centers, which is why the
		// caller caches it first.
		KMeansModel kMeansModel = kMeans.run(featuresRDD);
		return kMeansModel;
	}

	/**
	 * Each center Vector is copied into a plain double array, one row per cluster, and the first
	 * KMeansMTO argument is always an empty map.
	 */
	private static KMeansMTO convertKMeansModelToMTO(KMeansModel kMeansModel) {
		Vector[] clusterCenters = kMeansModel.clusterCenters();
		double[][] clusterCentersArray = new double[clusterCenters.length][];
		for (int i = 0; i < clusterCenters.length; i++) {
			clusterCentersArray[i] = clusterCenters[i].toArray();
		}
		KMeansMTO modelMTO = new KMeansMTO(Collections.emptyMap(), clusterCentersArray);
		return modelMTO;
	}

	/**
	 * Turns one (row, cluster index) pair into an output line. For example, row ["a","b"] with
	 * index 2 and separator ";" gives "a;b;cluster_2".
	 */
	private static final class ResultTupleToOutputLineFunction implements Function<scala.Tuple2<String[], Integer>, String> {
		private static final long serialVersionUID = -8143101654555056888L;
		private static final String CLUSTER_ID_PREFIX = "cluster_";
		private final String fieldSeparator;
		
		private ResultTupleToOutputLineFunction(String fieldSeparator) {
			this.fieldSeparator = fieldSeparator;
		}

		@Override
		public String call(scala.Tuple2<String[], Integer> recordClusterIndexTuple) throws Exception {		
			Joiner hiveDatafileJoiner = Joiner.on(fieldSeparator);
			String recordAsString = hiveDatafileJoiner.join((Object[]) recordClusterIndexTuple._1);
			// The row is joined first and then joined again with the label, so the label always
			// becomes the last field.
			return hiveDatafileJoiner.join(recordAsString, CLUSTER_ID_PREFIX + recordClusterIndexTuple._2);
		}
	}	
}
