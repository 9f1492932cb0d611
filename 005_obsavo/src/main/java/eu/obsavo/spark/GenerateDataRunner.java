package eu.obsavo.spark;

import eu.obsavo.transfer.parameter.CommonParameter;
import eu.obsavo.transfer.parameter.GenerateDataParameter;
import eu.obsavo.transfer.parameter.ParameterTransferObject;

import java.util.Random;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.random.RandomRDDs;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

/**
 * Simple random data generator with various label generating functions for spark
 *
 */
public class GenerateDataRunner {

	public static void main(String[] encodedArgs) throws Exception {
		// Prepare spark contexts
		SparkConf conf = new SparkConf();

		@SuppressWarnings("resource")
		JavaSparkContext sc = new JavaSparkContext(conf);

		SQLContext sqlContext = new SQLContext(new SparkSession(sc.sc()));

		// Read in params from file
		ParameterTransferObject<GenerateDataParameter> pto = new ParameterTransferObject<GenerateDataParameter>(RunnerTools.readFromArgFile(encodedArgs[0]),
				GenerateDataParameter.class);
		System.out.println("pto:\n" + pto);

		// Get parameters
		final CommonParameter.FileFormat outputFormat = CommonParameter.FileFormat.valueOf(pto.getParameterAsString(GenerateDataParameter.OUTPUT_FORMAT).toUpperCase());
		String outputDir = pto.getParameterAsString(GenerateDataParameter.OUTPUT_DIR);
		String exceptionDir = pto.getParameterAsString(GenerateDataParameter.EX_DIR);

		int nrOfExamples = pto.getParameterAsInteger(GenerateDataParameter.NR_OF_EXAMPLES);
		int nrOfAttrs = pto.getParameterAsInteger(GenerateDataParameter.NR_OF_ATTRS);
		final GenerateDataFunction labelGenFunc = GenerateDataFunction.valueOf(pto.getParameterAsString(GenerateDataParameter.LABELGEN_FUNCTION).toUpperCase());
		final double range = pto.getParameterAsDouble(GenerateDataParameter.RANGE);
		final double offset = pto.getParameterAsDouble(GenerateDataParameter.OFFSET);
		int numPartitionsParam = pto.getParameterAsInteger(GenerateDataParameter.NUMBER_OF_PARTITIONS);
		int numPartitions; // Auto partitioning if not set in Obsavo
		if (numPartitionsParam == 0) {
			int numExec = Integer.parseInt(conf.get("spark.executor.instances", String.valueOf(2)));
			int numCores = Integer.parseInt(conf.get("spark.executor.cores", String.valueOf(1)));
			numPartitions = numExec * numCores;
		} else {
			numPartitions = numPartitionsParam;
		}

		try {
			// Store generated data into RDD
			JavaRDD<Vector> randomRDD;
			if (numPartitions == -1) {
				randomRDD = RandomRDDs.uniformJavaVectorRDD(sc, nrOfExamples, nrOfAttrs);
			} else {
				randomRDD = RandomRDDs.uniformJavaVectorRDD(sc, nrOfExamples, nrOfAttrs, numPartitions);
			}

			JavaRDD<Row> generatedRDD = randomRDD
					// just enlarge the range
					.map(new Function<Vector, double[]>() {
						@Override
						public double[] call(Vector vec) throws Exception {
							double[] v = vec.toArray();
							int l = vec.size();
							double[] newV = new double[l];
							for (int i = 0; i < l; i++) {
								newV[i] = offset + v[i] * range;
							}
							return newV;
						}
					})
					// compute label according to parameters
					.map(new Function<double[], Row>() {
						transient Random rnd;

						@Override
						public Row call(double[] v) throws Exception {
							int l = v.length;
							double label = 0.0;
							if (labelGenFunc.equals(GenerateDataFunction.TOTAL)) {
								for (double e : v) {
									label += e;
								}
							} else if (labelGenFunc.equals(GenerateDataFunction.AVERAGE)) {
								for (double e : v) {
									label += e;
								}
								label /= l;
							} else if (labelGenFunc.equals(GenerateDataFunction.POLYNOMIAL)) {
								checkAttributeNumber(3, l);
								label = v[0] * v[0] * v[0] + v[1] * v[1] + v[2];
							} else if (labelGenFunc.equals(GenerateDataFunction.NONLINEAR)) {
								checkAttributeNumber(3, l);
								label = v[0] * v[1] * v[2] + v[0] * v[1] + v[1] * v[1];
							} else if (labelGenFunc.equals(GenerateDataFunction.COMPLICATED)) {
								checkAttributeNumber(3, l);
								label = v[0] * v[0] * v[1] + v[1] * v[2] - Math.exp(v[2]);
							} else if (labelGenFunc.equals(GenerateDataFunction.COMPLICATED2)) {
								checkAttributeNumber(3, l);
								label = v[0] * v[0] * v[0] + v[1] * v[1] + v[0] * v[1] + v[0] / Math.abs(v[2]) - 1.0/(v[2] * v[2]);
							} else if (labelGenFunc.equals(GenerateDataFunction.SINUS)) {
								label = Math.sin(v[0]);
							} else if (labelGenFunc.equals(GenerateDataFunction.SINUS2)) {
								checkAttributeNumber(2, l);
								label = Math.sin(v[0] * v[1]) + Math.sin(v[0] + v[1]);
							} else if (labelGenFunc.equals(GenerateDataFunction.SUPERPOS)) {
								label = 5*Math.sin(v[0]) + Math.sin(30*v[0]);
							} else if (labelGenFunc.equals(GenerateDataFunction.SINUSFREQ)) {
								checkAttributeNumber(2, l);
								label = 10 * Math.sin(3 * v[0]) + 12 * Math.sin(7 * v[0]) + 11 * Math.sin(5 * v[1]) + 9 * Math.sin(10 * v[1]) + 10 * Math.sin(8 * v[0] + v[1]);
							} else if (labelGenFunc.equals(GenerateDataFunction.SINUSWITHTREND)) {
								label = Math.sin(v[0]) + 0.1 * v[0];
							} else if (labelGenFunc.equals(GenerateDataFunction.BINOMCLASS)) {
								label = Math.signum((v[0] - offset) / range - 0.5);
							} else if (labelGenFunc.equals(GenerateDataFunction.BINOMCLASSWITHNOISE)) {
								for (double e : v) {
									label += (e - offset) / range;
								}
								if (rnd == null) {
									rnd = new Random();
								}
								Double noise = rnd.nextDouble();
								label = Math.signum((label + noise) / (l + 1) - 0.5);
							}

							Object[] ret = new Object[l + 1];
							for (int i = 0; i < l; i++) {
								ret[i] = new Double(v[i]);
							}
							ret[l] = new Double(label);
							Row r = RowFactory.create(ret);
							return r;
						}

						private void checkAttributeNumber(int requiredCount, int available) {
							if (requiredCount > available) {
								throw new IllegalArgumentException("This function needs at least " + requiredCount + " arguments.");
							}
						}
					});
			// generate schema
			StructType schema = new StructType();
			for (int i = 1; i <= nrOfAttrs; i++) {
				schema = schema.add("att" + i, DataTypes.DoubleType, false);
			}
			schema = schema.add("label", DataTypes.DoubleType, false);

			Dataset<Row> df = sqlContext.createDataFrame(generatedRDD, schema);
			if (outputFormat.equals(CommonParameter.FileFormat.PARQUET)) {
				// saves in parquet format
				df.write().parquet(outputDir);
			} else {
				// saves in text format
				generatedRDD
						.map(new Function<Row, String>() {
							@Override
							public String call(Row r) throws Exception {
								return r.mkString("\u0001");
							}
						}).saveAsTextFile(outputDir);
			}
		} catch (Exception e) {
			//Generates the exception file
			AbstractSparkRunner.processException(e, exceptionDir, sc);
			return;
		} finally {
			sc.stop();
			sc.close();
		}
	}
}
