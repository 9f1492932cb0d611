/*
 * Entry point that reads a pushdown parameter object from the argument file, converts it into an
 * InputParams, and runs LoopHdfsDriver against a new Spark context named "Loop HDFS". main wires
 * the driver with its executor, file providers and partition calculator, and gives one
 * SerializationConverter and the static DebugLogger to both the driver and the executor. The
 * parameters are parsed before the context is created, so a bad argument file fails before any
 * Spark resources exist. setupParameterFromPTO only reads and converts values and runs no jobs.
 */
package eu.obsavo.spark.hdfs.loop;

import com.solrevex.operator.IOObject;

import eu.obsavo.spark.DebugLogger;
import eu.obsavo.spark.HandleErrorType;
import eu.obsavo.spark.InputParams;
import eu.obsavo.spark.LogRetrievalType;
import eu.obsavo.spark.RunnerTools;
import eu.obsavo.spark.SerializationConverter;
import eu.obsavo.spark.SparkConfInitializer;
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

/**
 * Runner class for loop HDFS operator on Spark.
 * 
 *
 */
public class LoopHdfsRunner implements Serializable {

	private static final long serialVersionUID = -4613737228780470389L;

	public static final String APPNAME = "Loop HDFS";

	/**
	 * This static logger is used by main and setupParameterFromPTO and is also passed into the
	 * driver and the executor.
	 */
	private static DebugLogger debugLogger = new DebugLogger();
	
	/**
	 * @param encodedArgs
	 *            runner arguments; the first one refers to the argument file
	 */
	public static void main(String[] encodedArgs) throws Throwable {
		debugLogger.debug("main start");
		// The same converter instance goes to both the executor and the driver.
		final SerializationConverter serializationConverter = new SerializationConverter();
		
		// loopHdfs object
		LoopHdfsDriver loopHdfs = new LoopHdfsDriver(new LoopHdfsExecutor(debugLogger, serializationConverter),	
													 new HdfsTargetFilesProvider(),
													 new HdfsFileSystemProvider(),
													 new PartitionsCalculator(),													 
													 serializationConverter,
													 debugLogger);
		// prepare parameters
		String ptoString = RunnerTools.readFromArgFile(encodedArgs[0]);
		BlobParameterTransferObject<ProcessPushdownParameter> pto = new BlobParameterTransferObject<>(ptoString, ProcessPushdownParameter.class);
		InputParams inputParams = setupParameterFromPTO(pto);
		
		// create spark config and run
		debugLogger.debug("create spark conf");
		
		SparkConf sparkConf = SparkConfInitializer
				.initializeSparkConf(new SparkConf())
				.setAppName(APPNAME);
		
		debugLogger.debug("got spark conf");
		
		// try-with-resources closes the context whether run returns or throws, and any exception
		// still escapes main.
		try (JavaSparkContext sc = new JavaSparkContext(sparkConf);) {
			debugLogger.debug("run loopHdfs");
			loopHdfs.run(inputParams, sc);
		}
		debugLogger.debug("main finished");
	}
	

	/**
	 * Copies each pushdown setting into a new InputParams and turns the parallel name/value arrays
	 * into a list and a map.
	 */
	private static InputParams setupParameterFromPTO(BlobParameterTransferObject<ProcessPushdownParameter> pto) {
		InputParams inputParams = new InputParams();
		inputParams.handleErrorType = HandleErrorType
				.fromString(pto.getParameterAsString(ProcessPushdownParameter.HANDLE_ERROR));
		inputParams.inputDir = pto.getParameterAsString(ProcessPushdownParameter.INPUT_DIR);
		// Only the first entry of OUTPUT_DIRS is used, so an empty array throws
		// ArrayIndexOutOfBoundsException.
		inputParams.outputDir = pto.getParameterAsStringArray(ProcessPushdownParameter.OUTPUT_DIRS)[0];
		inputParams.tempDir = pto.getParameterAsString(ProcessPushdownParameter.TEMP_DIR);
		inputParams.potoDir = pto.getParameterAsString(ProcessPushdownParameter.POTO_DIR);
		// The PROCESS_XML payload is cast to String, so any other payload type throws
		// ClassCastException.
		inputParams.processXML = (String) pto.getParameterAsBlobTO(ProcessPushdownParameter.PROCESS_XML).getPayload();
		inputParams.partitioningAttributeName = pto.getParameterAsString(ProcessPushdownParameter.PARTITIONING_ATTRIBUTE);
		
		inputParams.monitorExecutorGC = pto.getParameterAsBoolean(ProcessPushdownParameter.MONITOR_EXECUTOR_GC);
		inputParams.gcMonitorLookbackSeconds = pto.getParameterAsInteger(ProcessPushdownParameter.GCMONITOR_LOOKBACK_SECONDS);
		inputParams.gcMonitorGcTreshold = pto.getParameterAsDouble(ProcessPushdownParameter.GCMONITOR_GCTRESHOLD);

		@SuppressWarnings("unchecked")
		List<Object> maybeIoObjectList = (List<Object>) pto.getParameterAsBlobTO(ProcessPushdownParameter.IOOBJECTS)
				.getPayload();
		
		inputParams.ioObjectList = new ArrayList<>();		
		// A null IOOBJECTS payload leaves an empty list, and any element that is not an IOObject
		// fails the cast with ClassCastException.
		if (maybeIoObjectList != null) {
			for (Object ioObj : maybeIoObjectList) {
				inputParams.ioObjectList.add((IOObject) ioObj);
			}
		}

		inputParams.connectionsXML = null;
		inputParams.processConfiguration = new ArrayList<>();
		// get process configuration
		String[] confKeys = pto.getParameterAsStringArray(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_KEYS);
		String[] confVals = pto.getParameterAsStringArray(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_VALUES);
		// Keys and values are matched by index, and a key with no value at that index is skipped.
		// For example, keys [a,b,c] with values [1,2] give (a,1) and (b,2), and any extra values
		// are ignored.
		for (int i = 0; i < confKeys.length; ++i) {
			if (confVals.length > i) {
				inputParams.processConfiguration.add(new Tuple2<String, String>(confKeys[i], confVals[i]));
				debugLogger.debug("Setting parameters for process: ("+confKeys[i]+", "+confVals[i]+")");
			}
		}
		
		inputParams.macros = new HashMap<>();
		
		String[] macroNames = pto.getParameterAsStringArray(ProcessPushdownParameter.MACRO_NAMES);
		String[] macroValues = pto.getParameterAsStringArray(ProcessPushdownParameter.MACRO_VALUES);
		
		// Names are paired with values the same way as the configuration keys, and a repeated name
		// keeps the value that comes later.
		for(int i=0; i<macroNames.length; ++i) {
			if (macroValues.length > i) {
				inputParams.macros.put(macroNames[i], macroValues[i]);
				debugLogger.debug("Setting macros for process: ("+macroNames[i]+", "+macroValues[i]+")");
			}
		}
		
		String[] extensionsFileNames = pto.getParameterAsStringArray(ProcessPushdownParameter.EXTENSIONS_USED);
		// Arrays.asList returns a fixed-size view backed by the array, so add or remove on
		// extensionsUsed throws UnsupportedOperationException.
		inputParams.extensionsUsed = Arrays.asList(extensionsFileNames);
		inputParams.numberOfPartitions = pto.getParameterAsInteger(ProcessPushdownParameter.NUMBER_OF_PARTITIONS);
		inputParams.setPartitionMacro = pto.getParameterAsBoolean(ProcessPushdownParameter.SET_PARTITION_MACRO);
		inputParams.partitionMacroName = pto.getParameterAsString(ProcessPushdownParameter.PARTITION_MACRO_NAME);
		inputParams.obsavoVersion = pto.getParameterAsString(ProcessPushdownParameter.OBSAVO_VERSION);
		inputParams.logLimit = pto.getParameterAsInteger(ProcessPushdownParameter.LOG_LIMIT);
		// Enum.valueOf needs the exact constant name. Any other string throws
		// IllegalArgumentException, and null throws NullPointerException.
		inputParams.logRetrieveType = LogRetrievalType.valueOf(pto.getParameterAsString(ProcessPushdownParameter.LOG_RETRIVAL_TYPE));
		
		// loop specific parameters
		inputParams.loop_inputFiles = pto.getParameterAsStringArray(ProcessPushdownParameter.INPUT_FILES);
		inputParams.loop_hdfsPath = pto.getParameterAsString(ProcessPushdownParameter.LOOP_HDFSPATH);
		inputParams.loop_filter = pto.getParameterAsString(ProcessPushdownParameter.LOOP_FILTER);
		inputParams.loopFilterModificationTimeFrom = pto.getParameterAsInstant(ProcessPushdownParameter.LOOP_FILTER_MODIFICATION_TIME_FROM);
		inputParams.loop_recursive = pto.getParameterAsBoolean(ProcessPushdownParameter.LOOP_RECURSIVE);
		
		return inputParams;
	}
}
