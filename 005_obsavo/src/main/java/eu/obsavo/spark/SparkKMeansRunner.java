/*
 * Clusters delimited input records with MLlib k-means, writes each record back with its cluster
 * label appended, and persists the cluster centers as a KMeansMTO. main passes the string returned
 * by init to trainModelAndClusterData, sends any exception to processException and calls close in
 * every case. Within trainModelAndClusterData the split lines feed the feature vectors, the
 * vectors train the model, and the model labels the original lines before the centers are
 * converted and persisted, so output lines and model come from one trained KMeansModel.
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

import scala.Tuple2;

/**
 * The Spark K-Means algorithm runner class.
 *
 * 
 */
public class SparkKMeansRunner extends AbstractSparkRunner {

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
		ParameterTransferObject<SparkKMeansParameter> pto = new ParameterTransferObject(ptoStr, SparkKMeansParameter.class);
		System.out.println("pto:\n" + pto);
		// Cached because the split lines are used twice: to build the feature vectors and again to
		// be zipped with the cluster predictions.
		JavaRDD<String[]> splittedLines = getInputAsRDD().cache();
		// Cached because k-means passes over the vectors on every iteration and predict reads them
		// once more afterwards.
		JavaRDD<Vector> featuresJavaRDD = getFeaturesAsVectorRDD(splittedLines).cache();
		RDD<Vector> featuresRDD = JavaRDD.toRDD(featuresJavaRDD);

		KMeansModel kMeansModel = trainModel(featuresRDD, pto);
		JavaRDD<String> resultLines = createClusteredRDD(splittedLines, featuresJavaRDD, kMeansModel);
		resultLines.saveAsTextFile(exampleSetOutputDirectory);

		KMeansMTO modelMTO = convertKMeansModelToMTO(kMeansModel);
		persistModel(modelMTO);
	}

	private static JavaRDD<String> createClusteredRDD(JavaRDD<String[]> splittedLines, JavaRDD<Vector> featuresJavaRDD, KMeansModel kMeansModel) {
		JavaRDD<Integer> clusterAssignments = kMeansModel.predict(featuresJavaRDD);

		// need to make a final copy, otherwise the field members are not properly serialized
		String fieldSeparatorFinal = fieldSeparator;
		// zip pairs records by position, so it needs both RDDs to have the same partitions and the
		// same element count per partition; this holds only if getFeaturesAsVectorRDD yields
		// exactly one vector per line without filtering.
		JavaRDD<String> resultLines = splittedLines.zip(clusterAssignments).map(new ResultTupleToOutputLineFunction(fieldSeparatorFinal));
		return resultLines;
	}

	/**
	 * Generate a model using Spark's K-Means algorithm
	 * @param featuresRDD the feature vectors to cluster
	 * @param pto the algorithm parameters
	 * @return trained Spark model
	 */
	private static KMeansModel trainModel(RDD<Vector> featuresRDD, ParameterTransferObject<SparkKMeansParameter> pto) {
		int k = pto.getParameterAsInteger(SparkKMeansParameter.K);
		int maxIterations = pto.getParameterAsInteger(SparkKMeansParameter.MAX_ITERATIONS);
		int randomSeed = pto.getParameterAsInteger(SparkKMeansParameter.RANDOM_SEED);
		String initializationMode = pto.getParameterAsString(SparkKMeansParameter.INITIALIZATION_MODE);
		// A null EPSILON value fails when this Double is unboxed for setEpsilon; the int seed is
		// widened to long by setSeed.
		Double epsilon = pto.getParameterAsDouble(SparkKMeansParameter.EPSILON);

		KMeans kMeans = new KMeans().setK(k).setMaxIterations(maxIterations).setInitializationMode(initializationMode).setSeed(randomSeed).setEpsilon(epsilon);
		KMeansModel kMeansModel = kMeans.run(featuresRDD);
		return kMeansModel;
	}


	/**
	 * Copies each center vector into a row of a k by d array; the empty map means no nominal
	 * mappings are stored with this model.
	 */
	private static KMeansMTO convertKMeansModelToMTO(KMeansModel kMeansModel) {
		Vector[] clusterCenters = kMeansModel.clusterCenters();
		double[][] clusterCentersArray = new double[clusterCenters.length][];
		for (int i = 0; i < clusterCenters.length; i++) {
			clusterCentersArray[i] = clusterCenters[i].toArray();
		}
		return new KMeansMTO(Collections.emptyMap(), clusterCentersArray);
	}



	/**
	 * Turns a (record fields, cluster index) pair into an output line; with separator "," the pair
	 * (["1.5","2.0"], 3) gives "1.5,2.0,cluster_3". Only the separator string is held as a field,
	 * and the Joiner is built inside call.
	 */
	private static final class ResultTupleToOutputLineFunction implements Function<Tuple2<String[], Integer>, String> {

		private static final long serialVersionUID = -8143101654555056888L;
		private static final String CLUSTER_ID_PREFIX = "cluster_";
		private final String fieldSeparator;

		private ResultTupleToOutputLineFunction(String fieldSeparator) {
			this.fieldSeparator = fieldSeparator;
		}

		@Override
		public String call(Tuple2<String[], Integer> recordClusterIndexTuple) throws Exception {
			Joiner hiveDatafileJoiner = Joiner.on(fieldSeparator);
			// Guava's Joiner throws a NullPointerException on a null field, so records must not
			// contain null entries.
			String recordAsString = hiveDatafileJoiner.join(recordClusterIndexTuple._1);
			return hiveDatafileJoiner.join(recordAsString, CLUSTER_ID_PREFIX + recordClusterIndexTuple._2);
		}
	}
}
