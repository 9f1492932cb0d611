/*
 * Drives one Spark job from a serialized parameter object. run reads the blob named by its first
 * argument and unpacks it into InputParams. It then starts a JavaSparkContext, optionally attaches
 * an executor GC monitor, and hands the real work to the subclass's runJob. On success the
 * returned OutputParams become a ProcessOutputTO saved as one JSON text file under potoDir. On
 * failure an error ProcessOutputTO is written there instead, and a UserError also leaves a flag
 * file that makes later attempts fail at once. convertExampleToString and convertExampleValue give
 * subclasses a row serializer that separates attribute values with the control character 1.
 */
package eu.obsavo.spark;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.settings.Settings;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ParameterService;

import eu.obsavo.transfer.BlobParameterTransferObject;
import eu.obsavo.transfer.ProcessExceptionTO;
import eu.obsavo.transfer.ProcessOutputTO;
import eu.obsavo.transfer.PushdownOutputAttributeMetaData;
import eu.obsavo.transfer.parameter.BootstrapingMode;
import eu.obsavo.transfer.parameter.CommonParameter;
import eu.obsavo.transfer.parameter.MissingAttributesHandlingMode;
import eu.obsavo.transfer.parameter.PartitionSizing;
import eu.obsavo.transfer.parameter.PartitioningMode;
import eu.obsavo.transfer.parameter.ProcessPushdownParameter;
import eu.obsavo.transfer.parameter.SchemaConflictResolutionMode;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;

import scala.Tuple2;

/**
 * Template to do the in-Spark operations, with common properties. Runs specific operations in derived classes.
 *
 */
public abstract class PushdownRunner implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Written for a NaN value, instead of "?" or a number, when the version check in
	 * convertExampleToString turns on the newer missing-value handling.
	 */
	public static final String MISSING_VALUE_OUTPUT = "\\N";
	
	/**
	 * Shared with subclasses; no method in this class adds to it or reads it.
	 */
	protected final List<LogRecord> driverLogs = new ArrayList<>();
	
	/**
	 * Returns a Spark function that turns one Example into a single string of all its attribute
	 * values, each followed by char 1. A char 1 inside a value gets a backslash in front of it, so
	 * two values a and b give "a", char 1, "b", char 1. The version comparison runs once here, and
	 * the function captures only the resulting flag and the buffer.
	 */
	protected Function<Example, String> convertExampleToString(String obsavoVersion) {
		// One builder is captured by the function and reused for every call; it is cleared at the
		// start of each call, so a result never carries text from a previous example.
		final StringBuilder buffer = new StringBuilder();
		
		//Missing values are written as MISSING_VALUE_OUTPUT only for Obsavo versions above 7.3.1,
		//older versions keep the previous conversion.
		final OperatorVersion operatorCompatibilityLevel = new OperatorVersion(obsavoVersion);
		final OperatorVersion versionIncompatibleMissingHandling = new OperatorVersion("7.3.1");
		// Computed once, so every call of the returned function applies the same missing-value
		// rule; version 7.3.1 itself keeps the old conversion.
		final boolean incompatibleMissingHandling = operatorCompatibilityLevel.isAbove(versionIncompatibleMissingHandling);
		
		return new Function<Example, String>() {
			private static final long serialVersionUID = 1L;

			@Override
			public String call(Example example) {
				try {
					Iterator<Attribute> attrIt = example.getAttributes().allAttributes();
					buffer.setLength(0);
					while (attrIt.hasNext()) {
						String stringValue = convertExampleValue(example, attrIt.next(), incompatibleMissingHandling);
						// A separator character inside a value is escaped so it cannot be read as
						// a field boundary.
						buffer.append(stringValue.replace("\1", "\\\1"));
						buffer.append((char)1);
					}
					return buffer.toString();
				} catch (Throwable t) {
					// Any failure, checked or not, is rethrown as a RuntimeException whose message
					// carries the serialized cause, so the driver can recover it through
					// PushdownTools.extractOriginalProcessExceptionWithLogs.
					throw PushdownTools.createExecutorException(t, null);
				}
			}
		};
	}

	/**
	 * Converts one attribute value to text by its type. The missing-value flag is tested first, so
	 * with it set a NaN gives MISSING_VALUE_OUTPUT for every type. Without the flag, a NaN nominal
	 * gives "?" while other types take their normal path: a NaN integer gives "0", because
	 * (long)NaN is 0, and a NaN real gives "NaN".
	 */
	protected String convertExampleValue(Example example, Attribute attr, boolean incompatibleMissingHandling) 
	throws OperatorException {
		String stringValue = null;
		double value = example.getValue(attr);
		if (incompatibleMissingHandling && Double.isNaN(value)) {
			stringValue = MISSING_VALUE_OUTPUT;
		} else if (attr.isNominal()) {
			if (Double.isNaN(value)) {
				stringValue = "?";
			} else {
				// The stored double is cast to an int index and looked up in the attribute's
				// nominal mapping.
				stringValue = attr.getMapping().mapIndex((int)value);
				
				// Nominal values must not contain line breaks
				if ((stringValue.contains("\r") || stringValue.contains("\n"))) {
					// A nominal value containing CR or LF aborts the conversion with a UserError
					// that names the attribute.
					throw new UserError(null, 1032, new Object[]{attr.getName()});
				}
			}
		} else if (attr.isNumerical()) {
			if (attr.getValueType() == Ontology.INTEGER) {
				// Integer-typed values are truncated by the cast, so 3.7 becomes "3".
				stringValue = String.valueOf((long)value);
			} else {
				stringValue = String.valueOf(value);
			}
			// Double.toString uses exponent notation for large or small magnitudes, such as
			// 1.0E10, which toPlainString rewrites as 10000000000. The plain form is built from
			// the exact binary value, so 1.0E-5 becomes a long digit string. The long branch never
			// produces an exponent.
			if (stringValue.contains("E")) {
				stringValue = new BigDecimal(value).toPlainString();
			}
		} else if (attr.isDateTime()) {
			// The value is taken as milliseconds; Date.toString renders it in the JVM's default
			// time zone.
			stringValue = new Date((long)value).toString();
		} else {
			// Any other value type is rejected, with its name taken from
			// Ontology.VALUE_TYPE_NAMES.
			throw new UserError(null, "spark.pushdown.unexpected_attribute_type", new Object[]{
					Ontology.VALUE_TYPE_NAMES[attr.getValueType()]});
		}
		return stringValue;
	}
	
	/**
	 * Implemented by subclasses to do the actual processing. run calls it once, after the
	 * error-flag check and the GC monitor setup, and its result becomes the success
	 * ProcessOutputTO.
	 */
	protected abstract OutputParams runJob(JavaSparkContext sc, InputParams inputParams)
	throws SparkException, OperatorException;

	/**
	 * Result of runJob, handed field by field to the ProcessOutputTO constructor: per-partition
	 * output attribute metadata, log record lists keyed by string, produced IO objects and macros.
	 */
	protected static class OutputParams implements Serializable {
		private static final long serialVersionUID = 1L;

		Map<String, ArrayList<PushdownOutputAttributeMetaData>> partitionToAMD;
		Map<String, List<LogRecord>> logRecords;
		List<IOObject> ioObjects;
		//macros, if any
		Map<String, String> macros;
	}
	
	/**
	 * Pairs an output example schema with macros; no method in this class uses it.
	 */
	public static class Meta implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public Attributes outputExampleSchema;
		public HashMap<String,String> macros;
	}
	
	/**
	 * Run the Spark job and write the Output Transfer Object to output.
	 */
	protected void run(String[] args) throws SparkException, Throwable {
		
		// Must come before parameter parsing: it sets the log message resource and initializes
		// logging and the parameter service.
		tweakStaticInitializerSequence();
		
		// Starting with reading the input transfer object...
		String ptoString = RunnerTools.readFromArgFile(args[0]);
		// args[0] names a file holding the serialized parameter object, so args must have at least
		// one element.
		BlobParameterTransferObject<ProcessPushdownParameter> pto = 
			new BlobParameterTransferObject<>(ptoString, ProcessPushdownParameter.class);
		
		// Retrieving parameters:
		System.out.println(pto);
		// Parameters are read before any Spark context exists, so a malformed parameter object
		// fails without starting Spark.
		InputParams inputParams = setupParameterFromPTO(pto);
		
		JavaSparkContext sc = null;
		// Created outside the try so the failure handler can ask it whether it killed the job.
		ExecutorGCMonitor monitor = new ExecutorGCMonitor();
		try {

			SparkConf sparkConf = new SparkConf();
			
			sc = new JavaSparkContext(sparkConf);

			// Initialize file system (may throw exception)
			FileSystem fs = FileSystem.get(sc.hadoopConfiguration());
			// The input directory is resolved against the context before runJob sees it.
			inputParams.inputDir = RunnerTools.resolveInputDir(sc, inputParams.inputDir);
           
			// A flag left by an earlier attempt that ended in a UserError makes this attempt fail
			// at once instead of running the process again.
			boolean exists = fs.exists(new Path(inputParams.potoDir + "_PROCESS_ERROR_FLAG"));
			if (exists) {
				throw new SparkException("UserError occured. Please check the logs in SolreVex Studio or the the logs of the first Application attempt.");
			}
			// Output left by an earlier attempt is removed so this attempt can write its own result.
			fs.delete(new Path(inputParams.potoDir), true);
			
			try {
				// Set up the GC Monitor if it is configured, then start listening
				if (inputParams.monitorExecutorGC) {
					System.out.println("Starting Executor Health Monitoring");
					
					// Defaults come from the parameter object and can be overridden by
					// processConfiguration. An unparsable value is ignored, keeping the default or
					// an earlier override, and when a key repeats, the last parsable value wins.
					Integer lookbackSeconds = inputParams.gcMonitorLookbackSeconds;
					Double gcThreshold = inputParams.gcMonitorGcTreshold;
					
					// Overriding the defaults with process configuration settings, if present
					for (Tuple2<String, String> setting: inputParams.processConfiguration)
					{
						if ("solrevex.obsavo.spark.lookbacksecs".equals(setting._1)) {
							try {
								lookbackSeconds = Integer.parseInt(setting._2);
							} catch (NumberFormatException e) { /* ignore */ }
						}
						
						if ("solrevex.obsavo.spark.gctreshold".equals(setting._1)) {
							try {
								gcThreshold = Double.parseDouble(setting._2);
							} catch (NumberFormatException e) { /* ignore */ }
						}
						
					}
					
					monitor.setLookbackSecs(lookbackSeconds);
					monitor.setGcTreshold(gcThreshold);
					
					// Listening starts only after the thresholds are set, so the monitor uses any
					// overridden values.
					monitor.listen(sc.sc());
				} else {
					System.out.println("Executor Health Monitoring disabled");
				}

				// Process main
				OutputParams outputParams = runJob(sc, inputParams);

				// On success the four OutputParams fields go into one transfer object, which is
				// then serialized to JSON.
				ProcessOutputTO poto = new ProcessOutputTO(outputParams.partitionToAMD, outputParams.ioObjects, outputParams.logRecords, outputParams.macros);
				
				List<String> potoList = new ArrayList<>(1);
				potoList.add(poto.toJson());
				// A one-element, one-partition RDD makes saveAsTextFile write the JSON as a single
				// part file. The directory was deleted above, and saveAsTextFile refuses an
				// existing output directory.
				sc.parallelize(potoList, 1).saveAsTextFile(inputParams.potoDir);
			} catch (Throwable e) {
				Throwable throwable = e;
				
				Map<String, List<LogRecord>> logRecords = null;
				// Looks for an executor failure wrapped by PushdownTools. If one is found, its log
				// records and original exception are reported, and that original exception is
				// rethrown in place of Spark's wrapper.
				ProcessExceptionWithLogs processExceptionWithLogs = PushdownTools.extractOriginalProcessExceptionWithLogs(throwable);
				ProcessExceptionTO processExceptionTO;
				boolean addUserErrorFlag = false;
				if (processExceptionWithLogs != null) {
					logRecords = processExceptionWithLogs.logRecords;
					processExceptionTO = processExceptionWithLogs.processExceptionTO;
					
					throwable = processExceptionTO.getProcessException();
					if (throwable instanceof UserError) {
						addUserErrorFlag = true;
					}
				} else if (monitor.isJobKilled()) {
					// The job is reported as a generic out-of-memory UserError, but
					// addUserErrorFlag stays false, so no flag file is written; one more executor
					// is also requested.
					System.out.println("GC Monitor killed the application or OOM. Returning with exception.");
					
					// Requesting a new executor
					sc.sc().requestExecutors(1);
					
					processExceptionTO = new ProcessExceptionTO(new UserError(null, "spark.pushdown.oom"));
				} else if (throwable.getMessage() != null && throwable.getMessage().contains("ExecutorLostFailure")) {
					// Spark's lost-executor message is reported as a likely memory problem,
					// keeping the original stack trace.
					processExceptionTO = new ProcessExceptionTO(new Exception("Process Pushdown possibly ran out of memory on the cluster."), throwable.getStackTrace());
				} else if (throwable instanceof UserError) {
					processExceptionTO = new ProcessExceptionTO(throwable);
					addUserErrorFlag = true;
				} else {
					// Other exceptions are reduced to a plain Exception holding their toString
					// text and the original stack trace.
					processExceptionTO = new ProcessExceptionTO(new Exception(throwable.toString()), throwable.getStackTrace());
				}
				
				// Error output carries no metadata or IO objects, only the exception and the log
				// records, which are null unless they were extracted.
				ProcessOutputTO poto = new ProcessOutputTO(logRecords, processExceptionTO);
				List<String> mtoList = new ArrayList<>(1);
				mtoList.add(poto.toJson());
				
				if (sc != null) {
					sc.parallelize(mtoList, 1).saveAsTextFile(inputParams.potoDir);
				}
				
				if (addUserErrorFlag) {
					// raising a flag in HDFS in case of UserError to avoid unnecessary retries.
			       	FSDataOutputStream fin = null;
			       	try {
			            FileSystem hdfs = FileSystem.get(sc.hadoopConfiguration());
			            // Only the file's existence matters, because the check at the start of run
			            // reads nothing from it.
			            fin = hdfs.create(new Path(inputParams.potoDir + "_PROCESS_ERROR_FLAG"));
			       	} finally {
			       		if (fin != null) {
			       			fin.close();
			       		}
			       	}
				}
				
				// Rethrown after the output is written, so the driver still fails; for a wrapped
				// executor failure this is the original process exception.
				throw throwable;
			}
		} finally {
			if (sc != null) {
				// The context is stopped on every exit path, including the rethrow above.
				sc.stop();
			}
		}
	}

	private void tweakStaticInitializerSequence() {
        Settings.setSetting("solrevex.logging.resource-file-jar-path", "com.solrevex.resources.i18n.LogMessages");
        LogService.getRoot();
        // preinit parameter service
        ParameterService.init();
	}

	/**
	 * Copies each parameter into a new InputParams. The array results are indexed and iterated
	 * directly, so every array parameter read here must be present.
	 */
	private InputParams setupParameterFromPTO(BlobParameterTransferObject<ProcessPushdownParameter> pto) {
		InputParams inputParams = new InputParams();
		
		inputParams.inputDir = pto.getParameterAsString(ProcessPushdownParameter.INPUT_DIR);
		// OUTPUT_DIRS must hold at least one entry; only the first one is used.
		inputParams.outputDir = pto.getParameterAsStringArray(ProcessPushdownParameter.OUTPUT_DIRS)[0];
		inputParams.tempDir = pto.getParameterAsString(ProcessPushdownParameter.TEMP_DIR);		
		inputParams.potoDir = pto.getParameterAsString(ProcessPushdownParameter.POTO_DIR);
		inputParams.fileFormat = CommonParameter.FileFormat.getByName(pto.getParameterAsString(ProcessPushdownParameter.FILE_FORMAT));
		inputParams.names = pto.getParameterAsStringArray(ProcessPushdownParameter.ATTRIBUTE_NAMES);
		inputParams.roles = pto.getParameterAsStringArray(ProcessPushdownParameter.ATTRIBUTE_ROLES);
		inputParams.ontologyTypes = pto.getParameterAsIntegerArray(ProcessPushdownParameter.ONTOLOGY_TYPES);
		
		inputParams.positiveValues = pto.getParameterAsStringArray(ProcessPushdownParameter.POSITIVE_VALUES);
		inputParams.negativeValues = pto.getParameterAsStringArray(ProcessPushdownParameter.NEGATIVE_VALUES);
		
		inputParams.exaOutputConnected = pto.getParameterAsBoolean(ProcessPushdownParameter.EXA_OUTPUT_CONNECTED);
		
		inputParams.processXML = 
			(String) pto.getParameterAsBlobTO(ProcessPushdownParameter.PROCESS_XML).getPayload();

		inputParams.partitioningAttributeName = pto.getParameterAsString(ProcessPushdownParameter.PARTITIONING_ATTRIBUTE);
		
		//GC Monitoring params
		inputParams.monitorExecutorGC = pto.getParameterAsBoolean(ProcessPushdownParameter.MONITOR_EXECUTOR_GC);
		inputParams.gcMonitorLookbackSeconds = pto.getParameterAsInteger(ProcessPushdownParameter.GCMONITOR_LOOKBACK_SECONDS);
		inputParams.gcMonitorGcTreshold = pto.getParameterAsDouble(ProcessPushdownParameter.GCMONITOR_GCTRESHOLD);

		@SuppressWarnings("unchecked") List<Object> maybeIoObjectList =
				(List<Object>) pto.getParameterAsBlobTO(ProcessPushdownParameter.IOOBJECTS).getPayload();
		// A null payload gives an empty list. Each element is cast to IOObject, so any other
		// element type throws ClassCastException.
		inputParams.ioObjectList = new ArrayList<>();
		if (maybeIoObjectList != null) {
			for (Object ioObj: maybeIoObjectList) {
				inputParams.ioObjectList.add((IOObject) ioObj);
			}
		}
		
		
		// Connections XML is never read from the parameter object; it is always null.
		inputParams.connectionsXML = null;
		
		
		// Extracting additional process configuration
		inputParams.processConfiguration = new ArrayList<>();
		String[] confKeys = pto.getParameterAsStringArray(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_KEYS);
		String[] confVals = pto.getParameterAsStringArray(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_VALUES);
		// Keys and values are paired by index, and keys past the end of the values array are
		// dropped. For example, 3 keys and 2 values give 2 pairs, and surplus values are never
		// read.
		for (int i = 0; i < confKeys.length; i++) {
			if (confVals.length > i) {
				inputParams.processConfiguration.add(new Tuple2<>(confKeys[i], confVals[i]));
				System.out.println("Setting parameters for process: (" + confKeys[i] + ", " + confVals[i] + ")");
			}
		}
		
		inputParams.macros = new HashMap<>();
		String[] macroNames = pto.getParameterAsStringArray(ProcessPushdownParameter.MACRO_NAMES);
		String[] macroValues = pto.getParameterAsStringArray(ProcessPushdownParameter.MACRO_VALUES);
		for (int i = 0; i < macroNames.length; i++) {
			if (macroValues.length > i) {
				// Pairing works as for the configuration above, and a repeated macro name keeps
				// its last value because later puts overwrite earlier ones.
				inputParams.macros.put(macroNames[i], macroValues[i]);
				System.out.println("Setting macros for process: (" + macroNames[i] + ", " + macroValues[i] + ")");
			}
		}

		String[] extensionsFileNames = pto.getParameterAsStringArray(ProcessPushdownParameter.EXTENSIONS_USED);
		// Arrays.asList wraps the array as a fixed-size list.
		inputParams.extensionsUsed = Arrays.asList(extensionsFileNames);
		
		//Partitioning parameters
		inputParams.partitioningMode = PartitioningMode.getByName(pto.getParameterAsString(ProcessPushdownParameter.PARTITIONING_MODE));
		inputParams.partitionSizing = PartitionSizing.getByName(pto.getParameterAsString(ProcessPushdownParameter.PARTITION_SIZING));
		inputParams.numberOfPartitions = pto.getParameterAsInteger(ProcessPushdownParameter.NUMBER_OF_PARTITIONS);
		inputParams.partitionSize = pto.getParameterAsInteger(ProcessPushdownParameter.PARTITION_SIZE);
		inputParams.addPartitionIndex = pto.getParameterAsBoolean(ProcessPushdownParameter.ADD_PARTITION_INDEX);
		inputParams.setPartitionMacro = pto.getParameterAsBoolean(ProcessPushdownParameter.SET_PARTITION_MACRO);
		inputParams.partitionMacroName = pto.getParameterAsString(ProcessPushdownParameter.PARTITION_MACRO_NAME);
		inputParams.partitionMacroStartValue = pto.getParameterAsInteger(ProcessPushdownParameter.PARTITION_MACRO_START_VALUE);
		
		inputParams.inputStatisticsCountAll = pto.getParameterAsLong(ProcessPushdownParameter.INPUT_STATISTICS_COUNT_ALL);
		
		//Output mapping parameters
		inputParams.mergeOutput = pto.getParameterAsBoolean(ProcessPushdownParameter.MERGE_OUTPUT);
		inputParams.resolveSchemaConflicts = pto.getParameterAsBoolean(ProcessPushdownParameter.RESOLVE_SCHEMA_CONFLICTS);
		inputParams.schemaConflictResolutionMode = SchemaConflictResolutionMode.getByName(pto.getParameterAsString(ProcessPushdownParameter.SCHEMA_CONFLICT_RESOLUTION_MODE));
		inputParams.handleMissingAttributes = MissingAttributesHandlingMode.getByName(pto.getParameterAsString(ProcessPushdownParameter.HANDLE_MISSING_ATTRIBUTES));
		inputParams.missingAttributesValue = pto.getParameterAsString(ProcessPushdownParameter.MISSING_ATTRIBUTES_VALUE);
		inputParams.maxCollectionSize = pto.getParameterAsInteger(ProcessPushdownParameter.MAX_COLLECTION_SIZE);
		
		inputParams.unconnectedExaSource = pto.getParameterAsBoolean(ProcessPushdownParameter.UNCONNECTED_EXA_SOURCE);
		
		inputParams.obsavoVersion = pto.getParameterAsString(ProcessPushdownParameter.OBSAVO_VERSION);

		inputParams.distributeNominalMappings = pto.getParameterAsBoolean(ProcessPushdownParameter.DISTRIBUTE_NOMINAL_MAPPINGS);
		inputParams.logLimit = pto.getParameterAsInteger(ProcessPushdownParameter.LOG_LIMIT);

		//Bootstrap parameters
		inputParams.bootstrap = pto.getParameterAsBoolean(ProcessPushdownParameter.BOOTSTRAP);
		inputParams.bootstrapMode = BootstrapingMode.getByName(pto.getParameterAsString(ProcessPushdownParameter.BOOTSTRAP_MODE));
		inputParams.bootstrapSize = pto.getParameterAsInteger(ProcessPushdownParameter.BOOTSTRAP_SIZE);
		inputParams.bootstrapProbability = pto.getParameterAsDouble(ProcessPushdownParameter.BOOTSTRAP_PROBABILITY);
		inputParams.seed = pto.getParameterAsLong(ProcessPushdownParameter.SEED);
		inputParams.numberOfBootstraps = pto.getParameterAsInteger(ProcessPushdownParameter.NUMBER_OF_BOOTSTRAPS);
		return inputParams;
	}

	
}
