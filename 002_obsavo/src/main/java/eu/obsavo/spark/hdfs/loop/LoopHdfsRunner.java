/*
 * Entry point of a Spark job that runs a process over HDFS files. main reads a serialized
 * parameter blob from the file named by its first argument and unpacks it into an InputParams. It
 * then passes that object and a new JavaSparkContext to a LoopHdfsDriver. The driver is built
 * once, with an executor, file and file-system providers and a partition calculator. The executor
 * and the driver share one SerializationConverter and the static DebugLogger. All parameter
 * decoding happens before the Spark context is created, so a malformed blob fails without starting
 * Spark.
 */
package eu.obsavo.spark.hdfs.loop;

import com.solrevex.operator.IOObject;

import eu.obsavo.spark.DebugLogger;
import eu.obsavo.spark.HandleErrorType;
import eu.obsavo.spark.InputParams;
import eu.obsavo.spark.LogRetrievalType;
import eu.obsavo.spark.RunnerTools;
import eu.obsavo.spark.SerializationConverter;
import eu.obsavo.spark.Tuple2;
import eu.obsavo.spark.hdfs.HdfsFileSystemProvider;
import eu.obsavo.transfer.BlobParameterTransferObject;
import eu.obsavo.transfer.parameter.ProcessPushdownParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;

public class LoopHdfsRunner implements Serializable {

	private static final long serialVersionUID = -4613737228780470389L;

	public static final String APPNAME = "Loop HDFS";

	/**
	 * Static so that main and setupParameterFromPTO log through the same instance that is also
	 * passed into the executor and the driver.
	 */
	private static DebugLogger debugLogger = new DebugLogger();

	public static void main(final String[] encodedArgs) throws Throwable {

		debugLogger.debug("main start");

		SerializationConverter serializationConverter = new SerializationConverter();

		LoopHdfsDriver loopHdfs = new LoopHdfsDriver(
				new LoopHdfsExecutor(debugLogger, serializationConverter),
				new HdfsTargetFilesProvider(),
				new HdfsFileSystemProvider(),
				new PartitionsCalculator(),
				serializationConverter,
				debugLogger);

		// Expects at least one argument. The first is a path passed to
		// RunnerTools.readFromArgFile, and the text it returns is the encoded transfer object.
		String ptoString = RunnerTools.readFromArgFile(encodedArgs[0]);
		BlobParameterTransferObject<ProcessPushdownParameter> pto = new BlobParameterTransferObject<>(ptoString, ProcessPushdownParameter.class);
		InputParams inputParams = setupParameterFromPTO(pto);

		// Spark setup
		debugLogger.debug("create spark conf");
		SparkConf sparkConf = new SparkConf().setAppName(APPNAME);
		debugLogger.debug("got spark conf");
		// Try-with-resources closes the Spark context once run returns or throws, so the context
		// is not left open after main ends.
		try (JavaSparkContext sc = new JavaSparkContext(sparkConf)) {
			debugLogger.debug("run loopHdfs");
			loopHdfs.run(inputParams, sc);
		}
		debugLogger.debug("main finished");
	}

	/**
	 * Copies the job's settings out of the transfer object into a new InputParams. Single-valued
	 * parameters are read directly, while paired string arrays are zipped by index.
	 */
	private static InputParams setupParameterFromPTO(final BlobParameterTransferObject<ProcessPushdownParameter> pto) {
		final InputParams inputParams = new InputParams();

		inputParams.handleErrorType = HandleErrorType.fromCode(pto.getParameterAsInteger(ProcessPushdownParameter.HANDLE_ERROR));
		inputParams.inputDir = pto.getParameterAsString(ProcessPushdownParameter.INPUT_DIR);
		// Only the first entry of the output directory array is used; an empty array throws here.
		inputParams.outputDir = pto.getParameterAsStringArray(ProcessPushdownParameter.OUTPUT_DIRS)[0];
		inputParams.tempDir = pto.getParameterAsString(ProcessPushdownParameter.TEMP_DIR);
		inputParams.potoDir = pto.getParameterAsString(ProcessPushdownParameter.POTO_DIR);
		inputParams.processXML = (String) pto.getParameterAsBlobTO(ProcessPushdownParameter.PROCESS_XML).getPayload();
		inputParams.partitioningAttributeName = pto.getParameterAsString(ProcessPushdownParameter.PARTITIONING_ATTRIBUTE);
		inputParams.monitorExecutorGC = pto.getParameterAsBoolean(ProcessPushdownParameter.MONITOR_EXECUTOR_GC);
		inputParams.gcMonitorLookbackSeconds = pto.getParameterAsInteger(ProcessPushdownParameter.GCMONITOR_LOOKBACK_SECONDS);
		inputParams.gcMonitorGcTreshold = pto.getParameterAsDouble(ProcessPushdownParameter.GCMONITOR_GCTRESHOLD);

		// A null payload leaves ioObjectList empty. Otherwise each element is cast to IOObject, so
		// a payload holding any other type throws ClassCastException.
		final List<?> maybeIoObjectList = (List<?>) pto.getParameterAsBlobTO(ProcessPushdownParameter.IOOBJECTS).getPayload();

		inputParams.ioObjectList = new ArrayList<>();
		if (maybeIoObjectList != null) {
			for (Object ioObj : maybeIoObjectList) {
				inputParams.ioObjectList.add((IOObject) ioObj);
			}
		}

		inputParams.connectionsXML = null;

		final String[] confKeys = pto.getParameterAsStringArray(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_KEYS);
		final String[] confVals = pto.getParameterAsStringArray(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_VALUES);
		inputParams.processConfiguration = new ArrayList<>();
		// Keys and values are paired by position. A key without a value at the same index is
		// skipped and surplus values are ignored, e.g. keys [a, b, c] with values [1, 2] yield
		// (a,1) and (b,2).
		for (int i = 0; i < confKeys.length; i++) {
			if (confVals.length > i){
				inputParams.processConfiguration.add(new Tuple2<>(confKeys[i], confVals[i]));
				debugLogger.debug("Setting parameters for process: (" + confKeys[i] + ", " + confVals[i] + ")");
			}
		}

		inputParams.macros = new HashMap<>();
		final String[] macroNames = pto.getParameterAsStringArray(ProcessPushdownParameter.MACRO_NAMES);
		final String[] macroValues = pto.getParameterAsStringArray(ProcessPushdownParameter.MACRO_VALUES);
		// Same positional pairing as the configuration, but into a map, so a repeated macro name
		// keeps the value from its last position.
		for (int i = 0; i < macroNames.length; i++) {
			if (macroValues.length > i) {
				inputParams.macros.put(macroNames[i], macroValues[i]);
				debugLogger.debug("Setting macros for process: (" + macroNames[i] + ", " + macroValues[i] + ")");
			}
		}

		final String[] extensionsFileNames = pto.getParameterAsStringArray(ProcessPushdownParameter.EXTENSIONS_USED);
		// Arrays.asList wraps the array as a fixed-size list, so adding to or removing from
		// extensionsUsed later throws UnsupportedOperationException.
		inputParams.extensionsUsed = Arrays.asList(extensionsFileNames);

		inputParams.numberOfPartitions = pto.getParameterAsInteger(ProcessPushdownParameter.NUMBER_OF_PARTITIONS);

		inputParams.setPartitionMacro = pto.getParameterAsBoolean(ProcessPushdownParameter.SET_PARTITION_MACRO);
		inputParams.partitionMacroName = pto.getParameterAsString(ProcessPushdownParameter.PARTITION_MACRO_NAME);

		inputParams.obsavoVersion = pto.getParameterAsString(ProcessPushdownParameter.OBSAVO_VERSION);
		inputParams.logLimit = pto.getParameterAsInteger(ProcessPushdownParameter.LOG_LIMIT);
		inputParams.logRetrieveType = LogRetrievalType.valueOf(pto.getParameterAsString(ProcessPushdownParameter.LOG_RETRIVAL_TYPE));

		inputParams.loop_inputFiles = pto.getParameterAsStringArray(ProcessPushdownParameter.INPUT_FILES);
		inputParams.loop_hdfsPath = pto.getParameterAsString(ProcessPushdownParameter.LOOP_HDFSPATH);
		inputParams.loop_filter = pto.getParameterAsString(ProcessPushdownParameter.LOOP_FILTER);
		inputParams.loopFilterModificationTimeFrom = pto.getParameterAsInstant(ProcessPushdownParameter.LOOP_FILTER_MODIFICATION_TIME_FROM);
		inputParams.loop_recursive = pto.getParameterAsBoolean(ProcessPushdownParameter.LOOP_RECURSIVE);

		return inputParams;
	}

}
