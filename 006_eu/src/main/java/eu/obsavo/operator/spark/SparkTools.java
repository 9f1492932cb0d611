package eu.obsavo.operator.spark;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;

import eu.obsavo.KillableOperation;
import eu.obsavo.ObsavoNest;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoOperatorChain;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.hive.HiveVersion;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.operator.ports.quickfix.ObsavoConnectionQuickFix;
import eu.obsavo.spark.SparkVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import javax.swing.SwingUtilities;

/**
 * Utility functions for running Spark jobs on the cluster.
 */
public class SparkTools {

	// Command sent on the command queue to stop the Spark job
	private static final String STOP_COMMAND = "STOP";

	// Define Spark final state results
	public enum SparkFinalState {
		/**
		 * SparkJobResult parses these constants from text by exact name, so renaming one changes
		 * which result strings are accepted.
		 */
		FAILED, SUCCEEDED, KILLED
	}

	// Parameter labels and available values
	public static final String PARAMETER_DATAFORMAT = "file_format";
	public static final String[] DATAFORMATS = new String[] { "TEXTFILE", "PARQUET" };

	// Killable threads loop sleep time
	public static final int KILLABLE_LOOP_SLEEP_TIME = 1500;

	// Message queue loop sleep time
	public static final int MESSAGE_QUEUE_LOOP_SLEEP_TIME = 500;

	// Known error messages
	private static final String APPMASTER_NOT_FOUND_LOG = "Could not find or load main class org.apache.spark.deploy.yarn.ApplicationMaster";
	private static final String UNSUPPORTED_ARGS = "Unknown/unsupported param List(";

	/**
	 * Throws a user error describing the failure if the Spark job failed or was killed.
	 */
	public static void handleSparkFailure(ObsavoOperator op, SparkFinalState finalState, TempHDFSDirectory sparkOutputDirectory)
		throws IOException, UserError, OperatorException {
		if (finalState.equals(SparkFinalState.FAILED)) {
			// The loop reads only the first line of each output file, and a later file overwrites
			// the earlier one's line.
			String[] fileList = op.getMapReduceHDFSHandler().getFileListAsStringArray(sparkOutputDirectory.getSubDir());
			String error = null;
			String fileName;
			for(String s : fileList) {

				// Keeps the listed path from the output subdirectory onward so it can be reopened
				// under the user directory.
				fileName = s.substring(s.indexOf(sparkOutputDirectory.getSubDir()));
                BufferedReader inputStream = new BufferedReader(new InputStreamReader(op.getMapReduceHDFSHandler().getInputStream((
                        op.getMapReduceHDFSHandler().getUserDirectory() + fileName)), StandardCharsets.UTF_8));
				try {
					error = inputStream.readLine();
				} finally {
					inputStream.close();
				}

				// The first line containing the marker ends the search and reports only the text
				// after it, e.g. "xINPUT bad column" gives " bad column".
				if (error != null && error.contains("INPUT")) {
					throw new UserError(op, 1502, new Object[] { error.substring(error.indexOf("INPUT") + "INPUT".length()) });
				}
			}
			// A null line means no files were listed or the last file was empty.
			if (error == null) {
				throw new UserError(op, 1503);
			} else {
				throw new UserError(op, 1504, new Object[] { error });
			}
		} else if (finalState.equals(SparkFinalState.KILLED)) {
			// The operator's own stop check runs first, so a requested stop is reported through it
			// before the generic killed error.
			op.checkForOperationStop();
			throw new UserError(op, "spark.job_killed");
		}
	}

	/**
	 * Start a new thread that logs the messages of the messageQueue and sends a stop command on cancel or timeout
	 */
	public static void startMonitoringThread(KillableOperation op, Queue<String> messageQueue, Queue<String> commadQueue, boolean operatorLog)
		throws OperationKilledException {

		// Checked before starting the thread, so no monitor is started for an operation that is
		// already stopped.
		op.checkForOperationStop();
		new Thread() {

			public boolean running = true;

			@Override
			public void run() {

				int sleepTime = 0;
				while (running) {
					// Each 500 ms tick logs at most one message, so a backlog drains at two per
					// second until the final flush.
					if (!messageQueue.isEmpty()) {
						if (operatorLog) {
							SparkTools.logSparkMessage((Operator) op, messageQueue.remove());
						} else {
							// Drops the first two characters, the one-digit level and the bar of
							// "level|text", e.g. "5|done" gives "done".
							LogService.getRoot().fine(messageQueue.remove().substring(2));
						}
					}
					try {
						sleep(MESSAGE_QUEUE_LOOP_SLEEP_TIME);
					} catch (InterruptedException e) {
						break;
					}

					// check for stop in every KILLABLE_LOOP_SLEEP_TIME
					sleepTime += MESSAGE_QUEUE_LOOP_SLEEP_TIME;
					// Three ticks (500 + 500 + 500) reach 1500 ms, so cancel and timeout are
					// checked about every 1.5 s. On that path, messages still queued are not
					// flushed.
					if (sleepTime >= KILLABLE_LOOP_SLEEP_TIME) {
						if (op.isCancelled() || op.isTimeout()) {
							commadQueue.add(STOP_COMMAND);
							break;
						} else {
							sleepTime = 0;
						}
					}

					// stop monitoring once the operation has finished
					if (op.isFinished()) {
						// Clearing the flag here ends the loop after this flush, with no further
						// sleep.
						this.interrupt();
						running = false;

						// flush all remaining messages from the messageQueue
						while (!messageQueue.isEmpty()) {
							if (operatorLog) {
								SparkTools.logSparkMessage((Operator) op, messageQueue.remove());
							} else {
								LogService.getRoot().fine(messageQueue.remove().substring(2));

							}
						}

						// send "STOP" in case the operation finished because of timeout
						if (op.isTimeout()) {
							commadQueue.add(STOP_COMMAND);
						}
					}
				}
			}

			// Clears the flag as well, so an interrupt from any thread ends the loop at its next
			// check, not only during sleep.
			@Override
			public void interrupt() {
				this.running = false;
				super.interrupt();
			}
		}.start();
	}

	/**
	 * Logs a message of the form "level|text" in the operator log
	 */
	public static void logSparkMessage(Operator op, String s) {
		// The bar is escaped because split takes a regex. Only the second field is logged, so
		// "3|a|b" logs "a".
		String[] msg = s.split("\\|");
		int level = Integer.parseInt(msg[0]);
		op.log(op.getName() + ": " + msg[1], level);
	}

	public static void checkSparkVersionRuntime(ObsavoOperator op, SparkVersion... allowedVersions) throws UserError {
		checkSparkVersionRuntime(op, op, allowedVersions);
	}

	public static void checkSparkVersionRuntime(ObsavoOperatorChain op, SparkVersion... allowedVersions) throws UserError {
		checkSparkVersionRuntime(op, op, allowedVersions);
	}

	private static void checkSparkVersionRuntime(KillableOperation killOp, Operator op, SparkVersion... allowedVersions) throws UserError {

		// Spark must be enabled before the version is compared.
		if (!killOp.getHiveHandler().getConnectionEntry().isSparkEnabled()) {
			throw new UserError(op, 1501);
		}

		if (!Arrays.asList(allowedVersions).contains(killOp.getHiveHandler().getConnectionEntry().getSparkVersion())) {
			throw new UserError(op, "spark.version", new Object[] { op.getName(), Joiner.on(",").join(allowedVersions) });
		}
	}

	public static void checkSparkVersionDesignTime(ObsavoOperator op, SparkVersion... allowedVersions) {
		checkSparkVersionDesignTime(op, op, op.getObsavoNest(), allowedVersions);
	}

	public static void checkSparkVersionDesignTime(ObsavoOperatorChain op, SparkVersion... allowedVersions) {
		checkSparkVersionDesignTime(op, op, op.getObsavoNest(), allowedVersions);
	}

	private static void checkSparkVersionDesignTime(KillableOperation killOp, Operator op, ObsavoNest nest, SparkVersion... allowedVersions) {
		// Runs later on the Swing event thread, so errors appear after this call returns. Nothing
		// is checked without a nest or Hive handler.
		SwingUtilities.invokeLater(() -> {
			if (nest != null && killOp.getHiveHandler() != null) {
				if (!killOp.getHiveHandler().getConnectionEntry().isSparkEnabled()) {
					op.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, op.getPortOwner(),
							ObsavoConnectionQuickFix.getConnectionOrOverrideQuickFixes(op), "spark_not_enabled", new Object[] {}));
				} else if (!Arrays.asList(allowedVersions).contains(killOp.getHiveHandler().getConnectionEntry().getSparkVersion())) {
					op.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, op.getPortOwner(),
							ObsavoConnectionQuickFix.getConnectionOrOverrideQuickFixes(op), "spark_version",
							new Object[] { Joiner.on(",").join(allowedVersions) }));
				}
			}
		});
	}

	/**
	 * Set some Spark properties in case of special hive versions. Currently only Hive3 is supported.
	 * @param hiveVersion the version of Hive
	 * @return Returns a map of key-value pairs with the additional properties
	 */
	public static Map<String, String> getSpecialSparkPropsForHiveVersion(HiveVersion hiveVersion) {
		// A new map on every call. Versions other than Hive3 get an empty map, never null.
		Map<String, String> specialProps = new HashMap<>();

		if (hiveVersion == HiveVersion.Hive3) {
			//for Hive3, input directories are read recursively
			specialProps.put("spark.hadoop.mapreduce.input.fileinputformat.input.dir.recursive", "true");
		}

		return specialProps;
	}

	public static void checkSparkLogForCommonErrors(String logText, ObsavoTestContext testContext) throws ConnectionException {
		if (logText.contains(APPMASTER_NOT_FOUND_LOG)) {
			throw new ConnectionException(testContext.getHadoopContext(), ConnectionException.ErrorType.SPARK_JOB,
					"The Spark job could not succeed for any supported Spark Version. It seems that the specified assembly jar or its location is incorrect: " + testContext.getConnection().getSparkAssemblyJar());
		} else if (logText.contains(UNSUPPORTED_ARGS)) {
			String errorMessage = "Specified Spark Assembly is unsupported because of incompatibility with the chosen Apache Spark version. Please download an Apache Spark Assembly build to the cluster instead, upload it to HDFS and specify its path.";
			if (testContext.getConnection().getHadoopVersion().isCloudera()) {
				errorMessage = errorMessage + " Check docs.solrevex.com (Distribution Notes for Cloudera Hadoop) for detailed instructions.";
			}
			throw new ConnectionException(testContext.getHadoopContext(), ConnectionException.ErrorType.SPARK_JOB, errorMessage);
		}
	}

	public static String getLogs(MapReduceHDFSHandler mapReduceHDFSHandler, String applicationId, String searchPhrase) {
		String stdout = null;
		int sleep = 1000;
		// Waits 1, 2, 4, 8 and 16 s before the five fetch attempts. The delay then reaches 32000
		// and ends the loop after about 31 s. The result may lack the phrase, and "" means no
		// fetch succeeded.
		do {
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				// An interrupted wait keeps the interrupt status and ends the loop with what was fetched so far.
				Thread.currentThread().interrupt();
				break;
			}
			try {
				stdout = mapReduceHDFSHandler.getLogs(applicationId, Lists.newArrayList("stdout"));
				sleep*=2;
			} catch (IOException io) {
                stdout = null;
                sleep*=2;
			}
		} while ((stdout == null || !stdout.contains(searchPhrase)) && sleep < 20000);
		return stdout != null ? stdout : "";
	}

}
