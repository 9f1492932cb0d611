/*
 * Reads the input and output directories from the argument file, counts the lines under the input
 * directory, and writes one line "<count>;<sc.version()>" to the output directory. If counting or
 * writing fails, the exception text is written there instead and a SparkException is thrown. The
 * context is stopped and closed on every path.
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

/**
 * Spark test job for checking cluster accessibility.
 *	
 */

public class SparkTestCountJobRunner {
	public static void main(String[] encodedArgs) throws SparkException {
		// initialization
		SparkConf conf =  SparkConfInitializer.initializeSparkConf(new SparkConf());
		JavaSparkContext sc = new JavaSparkContext(conf);
		// encodedArgs[0] must name the argument file. A failure here stops the context and is not
		// written to the output directory.
		String inputDir;
		String outputDir;
		try {
			ParameterTransferObject<CommonParameter> commonPto = new ParameterTransferObject<>(RunnerTools.readFromArgFile(encodedArgs[0]), CommonParameter.class);
			System.out.println("commonPto:\n" + commonPto);

			// get parameters
			inputDir = commonPto.getParameterAsString(CommonParameter.INPUT_DIR);
			outputDir = commonPto.getParameterAsString(CommonParameter.EXAMPLE_SET_OUTPUT_DIR);
		} catch (Throwable t) {
			sc.stop();
			sc.close();
			// The original Throwable is rethrown unchanged after the context has been released.
			throw t;
		}

		// run count and get version
		try {
			JavaRDD<String> inputText = sc.textFile(inputDir);
			long c = inputText.count();
			String version = sc.version();
			// For example, 42 input lines give "42;" followed by the version string.
			String output = c + ";" + version;
			
		    List<String> l = new ArrayList<>(1);
		    l.add(output);
		    // coalesce(1) puts the single line into one partition, so the directory gets one part
		    // file.
		    sc.parallelize(l).coalesce(1).saveAsTextFile(outputDir);
		} catch (Exception ex) {
			ex.printStackTrace();
			
		    List<String> exList = new ArrayList<>(1);
		    exList.add(ex.toString());
		    sc.parallelize(exList).coalesce(1).saveAsTextFile(outputDir);
		    // The exception is rethrown after the text has been saved, so the caller still sees
		    // the job fail.
		    throw new SparkException("Spark test failed: " + ex.toString());
		} finally {
	        sc.stop();
	        sc.close();			
		}
	}
}
