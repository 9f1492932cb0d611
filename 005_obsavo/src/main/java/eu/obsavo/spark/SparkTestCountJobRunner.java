/*
 * Smoke-tests a Spark setup by counting the lines under the input directory and writing
 * "count;version" as one text file to the output directory. It builds its own context from a
 * default SparkConf instead of using the shared runner setup. If the parameters cannot be read,
 * the context is stopped and the exception propagates. If the job fails, the error text is written
 * to the output directory and rethrown as a SparkException.
 */
package eu.obsavo.spark;

import eu.obsavo.transfer.parameter.CommonParameter;
import eu.obsavo.transfer.parameter.ParameterTransferObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;

public class SparkTestCountJobRunner {
	
	public static void main(String[] encodedArgs) throws SparkException {
		
		SparkConf conf = new SparkConf();
		JavaSparkContext sc = new JavaSparkContext(conf);

		String inputDir;
		String outputDir;
		// The finally has no catch, so it stops the context only when parsing failed. On success
		// the context stays open for the job, and on failure the exception still propagates.
		boolean parsed = false;
		try {
			String json = RunnerTools.readFromArgFile(encodedArgs[0]);
			ParameterTransferObject<CommonParameter> commonPto = new ParameterTransferObject<CommonParameter>(
					json, CommonParameter.class);
			System.out.println("commonPto:\n" + commonPto);
			inputDir = commonPto.getParameterAsString(CommonParameter.INPUT_DIR);
			outputDir = commonPto.getParameterAsString(CommonParameter.EXAMPLE_SET_OUTPUT_DIR);
			parsed = true;
		} finally {
			if (!parsed) {
				sc.stop();
				sc.close();
			}
		}

		try {
			JavaRDD<String> inputText = sc.textFile(inputDir);
			long c = inputText.count();
			String version = sc.version();
			String output = c + ";" + version;
			List<String> l = new ArrayList<>(1);
			l.add(output);

			// coalesce(1) makes the output a single part file. saveAsTextFile fails if outputDir
			// already exists.
			sc.parallelize(l).coalesce(1).saveAsTextFile(outputDir);
		} catch (Exception ex) {
			ex.printStackTrace();
			List<String> exList = new ArrayList<>(1);
			exList.add(ex.toString());
			// The error text goes to the same output directory, so the caller can read it even
			// when the job fails.
			sc.parallelize(exList).coalesce(1).saveAsTextFile(outputDir);
			throw new SparkException("Spark test failed: " + ex.toString());
		} finally {
			sc.stop();
			sc.close();
		}
	}

}
