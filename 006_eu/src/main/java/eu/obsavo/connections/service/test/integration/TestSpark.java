/*
 * Connection test that checks Spark on the cluster by running the SparkTestCount operation on the
 * file that TestUpload left in the test context. checkPreconditions must run before call, because
 * it fetches that file into a field which call then reads. call creates a temporary HDFS output
 * directory, starts a monitoring thread on the queues it shares with the job, and runs the job. It
 * then records the application id, requires the final state SUCCEEDED, reads the job's first
 * output line and compares the count with the number of lines of TEST_DATA. cleanUp closes the
 * output directory if call created it.
 */
package eu.obsavo.connections.service.test.integration;

import com.solrevex.operator.OperatorException;

import eu.obsavo.KillableOperation;
import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.hdfs.TempHDFSFile;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.ConnectionException.ErrorType;
import eu.obsavo.operator.spark.SparkTools;
import eu.obsavo.spark.SparkJobResult;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.transfer.parameter.CommonParameter;
import eu.obsavo.transfer.parameter.ParameterTransferObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs the Spark count job on the file uploaded by TestUpload. The job writes "count;version" to
 * its output directory; the count must be the number of lines uploaded.
 */
public class TestSpark extends AbstractObsavoTest {

	/**
	 * Set by checkPreconditions and read by call. It is null when TestUpload has not stored a
	 * file.
	 */
	private TempHDFSFile inputFile;

	/**
	 * Created in call and closed in cleanUp. It stays null if call never reached its creation,
	 * which is why cleanUp checks for null.
	 */
	private TempHDFSDirectory outputDir;

	private TestSpark(ObsavoTestContext context) throws ConnectionException {
		super(ObsavoTestType.SPARK, context);
	}

	public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
		return new TestSpark(context);
	}

	@Override
	public boolean checkPreconditions() {
		// TestUpload stores a TempHDFSFile under this key, hence the cast.
		inputFile = (TempHDFSFile) getContextProperty(TestUpload.Property.IMPORT_SOURCE_FILE);
		return inputFile != null && getTestContext().getMapReduceHDFSHandler() != null && getTestContext().getSparkHandler() != null;
	}

	@Override
	public ObsavoTestStatus call() throws OperatorException, IOException {
		MapReduceHDFSHandler mrhdfsHandler = getTestContext().getMapReduceHDFSHandler();
		outputDir = new TempHDFSDirectory(mrhdfsHandler, getType().isCleaningEnabled());
		ParameterTransferObject<CommonParameter> commonParams = new ParameterTransferObject<>();
		commonParams.setParameter(CommonParameter.INPUT_DIR, inputFile.getFullPath());
		// The job creates the output directory itself.
		commonParams.setParameter(CommonParameter.EXAMPLE_SET_OUTPUT_DIR, outputDir.getFullPath() + "/count");

		// The same two queues go to the monitoring thread and to runSpark, so both work on one
		// message stream and one command stream. The monitor is started before runSpark, which
		// returns only with the job's result.
		Queue<String> messageQueue = new ConcurrentLinkedQueue<>();
		Queue<String> commandQueue = new ConcurrentLinkedQueue<>();
		KillableOperation operation = createTestOperation("Spark count test", commandQueue);
		SparkTools.startMonitoringThread(operation, messageQueue, commandQueue, false);
		SparkJobResult result = getTestContext().getSparkHandler().runSpark(operation, null, SparkOperation.SparkTestCount,
				messageQueue, commandQueue, new HashMap<>(), commonParams, null);
		// The application id is recorded before the state check, so a failed job is recorded too.
		getTestContext().addApplicationId(result.getApplicationId(), getType());
		if (SparkTools.SparkFinalState.SUCCEEDED != result.getFinalState()) {
			throw new ConnectionException(getTestContext().getHadoopContext(), ErrorType.SPARK_JOB,
					"Spark job " + result.getApplicationId() + " ended in state " + result.getFinalState());
		}
		// Relative counterpart of the full path ending in "/count" that was given to the job.
		String output = readOutput(mrhdfsHandler, outputDir.getSubDir() + "count/");
		// The expected count is the number of lines of TEST_DATA. String.split drops trailing
		// empty strings, so a final newline adds no line: 150 data lines give 150.
		String mismatch = checkCountOutput(output, TestUpload.TEST_DATA.split("\n").length);
		if (mismatch != null) {
			throw new ConnectionException(getTestContext().getHadoopContext(), ErrorType.SPARK_JOB, mismatch);
		}
		// checkCountOutput passed, so output is non-null and has a second part after the first
		// ';', which is the version.
		log(2, "Spark version on the cluster: " + output.trim().split(";", 2)[1]);
		return ObsavoTestStatus.SUCCESS;
	}

	/**
	 * The job's answer is "count;version"; null if it counted the expected number of lines, else
	 * what is wrong.
	 */
	static String checkCountOutput(String output, long expectedCount) {
		// A null output yields zero parts and so a mismatch message. The limit of 2 keeps any
		// further ';' inside the version: "150;x;y" gives ["150", "x;y"].
		String[] parts = output == null ? new String[0] : output.trim().split(";", 2);
		// The count is compared as text after trimming only the whole output, so "150;x" with 150
		// expected passes, while "0150;x" or "150 ;x" fails.
		if (parts.length != 2 || !String.valueOf(expectedCount).equals(parts[0])) {
			return "Spark test job answered '" + output + "' instead of counting " + expectedCount + " lines";
		}
		return null;
	}

	private static String readOutput(MapReduceHDFSHandler mrhdfsHandler, String dir) throws IOException {
		// Only files whose last path segment starts with "part-" are read. The first non-null
		// first line found is returned, so empty part files are skipped; null is returned when no
		// such line exists.
		for (String file : mrhdfsHandler.getFileListAsStringArray(dir)) {
			if (file.substring(file.lastIndexOf('/') + 1).startsWith("part-")) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(mrhdfsHandler.getInputStream(file), StandardCharsets.UTF_8))) {
					String line = reader.readLine();
					if (line != null) {
						return line;
					}
				}
			}
		}
		return null;
	}

	@Override
	public boolean cleanUp() {
		if (outputDir != null) {
			close(outputDir);
		}
		// Always reports success, whether or not there was anything to close.
		return true;
	}

}
