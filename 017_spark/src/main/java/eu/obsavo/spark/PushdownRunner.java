/*
 * Drives one pushdown run on the Spark driver and supplies the example-to-text conversion that
 * subclasses use for their output. run first forces logging and parameter classes to initialise,
 * then decodes the parameter transfer object named by the first argument into InputParams. It
 * opens a Spark context, stops early if an earlier attempt left the user-error flag file, and
 * clears the output directory. It then optionally attaches the executor GC monitor, calls the
 * subclass's runJob, and saves the result as JSON into potoDir. On a failure it saves an exception
 * transfer object there instead, writes the flag file for user errors, and rethrows; once created,
 * the Spark context is stopped either way.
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
import java.util.TreeMap;
import java.util.logging.LogRecord;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;

public abstract class PushdownRunner implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Written in place of a value whenever the newer missing handling is active and the value is
     * NaN, whatever the attribute type.
     */
    public static final String MISSING_VALUE_OUTPUT = "\\N";
    protected final List<LogRecord> driverLogs = new ArrayList<>();

    /**
     * Builds the per-example function that turns each example into one string, with the
     * version-dependent missing handling fixed once here rather than per example. For an
     * obsavoVersion above 7.3.1 the flag is true and every NaN becomes MISSING_VALUE_OUTPUT;
     * otherwise each attribute type prints its own form, as in convertExampleValue.
     */
    protected Function<Example, String> convertExampleToString(final String obsavoVersion) {
        // Created once and captured by the returned function, so the same builder is reused for
        // every example that function instance converts.
        final StringBuilder buffer = new StringBuilder();

        OperatorVersion operatorCompatibilityLevel = new OperatorVersion(obsavoVersion);
        OperatorVersion versionIncompatibleMissingHandling = new OperatorVersion("7.3.1");
        boolean incompatibleMissingHandling = operatorCompatibilityLevel.isAbove(versionIncompatibleMissingHandling);

        return new Function<Example, String>() {

            private static final long serialVersionUID = 1L;

            @Override
            public String call(Example example) {
                try {
                    Iterator<Attribute> attrIt = example.getAttributes().allAttributes();
                    // Without this reset each string would also carry the text of every earlier
                    // example.
                    buffer.setLength(0);
                    while (attrIt.hasNext()) {
                        String stringValue = convertExampleValue(example, attrIt.next(), incompatibleMissingHandling);
                        // Any separator character inside a value gets a backslash before it, and
                        // every value, including the last, is followed by one separator;
                        // attributes a and b give a, separator, b, separator.
                        buffer.append(stringValue.replace("\1", "\\\1"));
                        buffer.append('\1');
                    }
                    return buffer.toString();
                } catch (Throwable t) {
                    // Any failure, including a UserError from convertExampleValue, is rethrown as
                    // the exception PushdownTools.createExecutorException builds from it.
                    throw PushdownTools.createExecutorException(t, null);
                }
            }
        };
    }

    /**
     * Formats one attribute value by type: nominal values print their mapped label or ? when
     * missing, numbers print as long or double, and dates use Date.toString. A nominal label
     * containing a carriage return or line feed is rejected with UserError 1032 naming the
     * attribute.
     */
    protected String convertExampleValue(Example example, Attribute attr, boolean incompatibleMissingHandling) throws OperatorException {
        double value = example.getValue(attr);
        String stringValue;
        // Checked before the type tests, so under the newer handling a missing value never reaches
        // the nominal ? case or the integer 0 case.
        if (incompatibleMissingHandling && Double.isNaN(value)) {
            stringValue = MISSING_VALUE_OUTPUT;
        } else if (attr.isNominal()) {
            if (Double.isNaN(value)) {
                stringValue = "?";
            } else {
                // The double holds a mapping index; the cast drops any fraction before the lookup.
                stringValue = attr.getMapping().mapIndex((int) value);
                if (stringValue.contains("\r") || stringValue.contains("\n")) {
                    throw new UserError(null, 1032, new Object[]{attr.getName()});
                }
            }
        } else if (attr.isNumerical()) {
            if (attr.getValueType() == Ontology.INTEGER) {
                // The cast truncates toward zero. Under the older missing handling, a missing
                // integer prints as 0, because (long) NaN is 0.
                stringValue = String.valueOf((long) value);
            } else {
                stringValue = String.valueOf(value);
            }
            // Only the double branch can yield scientific notation: 1.0E10 becomes 10000000000.
            // new BigDecimal(double) keeps the exact binary value, so 1.0E-5 prints with many
            // digits. NaN and Infinity contain no E and pass through unchanged.
            if (stringValue.contains("E")) {
                stringValue = new BigDecimal(value).toPlainString();
            }
        } else if (attr.isDateTime()) {
            // The double is read as epoch milliseconds and formatted in the JVM's default time
            // zone; under the older handling a missing date becomes epoch 0.
            stringValue = new Date((long) value).toString();
        } else {
            // Any other value type ends the conversion with a UserError naming that type.
            throw new UserError(null, "spark.pushdown.unexpected_attribute_type", new Object[]{Ontology.VALUE_TYPE_NAMES[attr.getValueType()]});
        }
        return stringValue;
    }

    /**
     * Subclasses do the Spark work here. run calls it once, after the GC monitor is set up and the
     * output directory is cleared, and serializes only partitionToAMD, ioObjects, logRecords and
     * macros from its result.
     */
    protected abstract PushdownRunner.OutputParams runJob(JavaSparkContext sc, InputParams inputParams) throws SparkException, OperatorException;

    /**
     * Result of runJob; the TreeMaps keep log records and partition errors sorted by key, while
     * ioObjects and macros start null for runJob to fill.
     */
    public static class OutputParams implements Serializable {

        private static final long serialVersionUID = 1L;
        public Map<String, ArrayList<PushdownOutputAttributeMetaData>> partitionToAMD = new HashMap<>();
        public Map<String, List<LogRecord>> logRecords = new TreeMap<>();
        public List<IOObject> ioObjects;
        public Map<String, String> macros;
        public Map<String, String> partitionErrors = new TreeMap<>();
        public JobStats jobStats = new JobStats();
    }

    public static class Meta implements Serializable {

        private static final long serialVersionUID = 1L;
        public Attributes outputExampleSchema;
        public HashMap<String, String> macros;
    }

    /**
     * encodedArgs[0] names the file holding the parameter transfer object. The order matters:
     * static initialisation comes before any transfer object is decoded, and the error-flag check
     * comes before the output directory is deleted. The delete comes before saveAsTextFile, which
     * fails on an existing directory.
     */
    protected void run(String[] encodedArgs) throws SparkException, Throwable {
        tweakStaticInitializerSequence();

        // read the PTO
        String ptoString = RunnerTools.readFromArgFile(encodedArgs[0]);
        BlobParameterTransferObject<ProcessPushdownParameter> pto = new BlobParameterTransferObject<>(ptoString, ProcessPushdownParameter.class);

        System.out.println(pto);

        // copy parameters from PTO to the input params
        InputParams inputParams = setupParameterFromPTO(pto);

        // run spark
        JavaSparkContext sc = null;
        // Created before the try so the catch block can query it; when monitoring is disabled it
        // is never attached with listen.
        ExecutorGCMonitor monitor = new ExecutorGCMonitor();
        try {
            // SparkConf
            SparkConf sparkConf = SparkConfInitializer.initializeSparkConf(new SparkConf());

            // initialize spark
            sc = new JavaSparkContext(sparkConf);
            FileSystem fs = FileSystem.get(sc.hadoopConfiguration());

            // Check for user error
            inputParams.inputDir = RunnerTools.resolveInputDir(sc, inputParams.inputDir);
            // The flag file is named potoDir plus _PROCESS_ERROR_FLAG and is written only by the
            // catch block below after a user error. If it exists, an earlier attempt already
            // reported a user error, so this attempt stops before deleting that attempt's output.
            boolean exists = fs.exists(new Path(inputParams.potoDir + "_PROCESS_ERROR_FLAG"));
            if (exists) {
                throw new SparkException("UserError occured. Please check the logs in SolreVex Studio or the the logs of the first Application attempt.");
            }
            // Output left by an earlier attempt is removed so this attempt can write its own result.
            fs.delete(new Path(inputParams.potoDir), true);

            try {
                if (inputParams.monitorExecutorGC) {
                    System.out.println("Starting Executor Health Monitoring");
                    Integer lookbackSeconds = inputParams.gcMonitorLookbackSeconds;
                    Double gcThreshold = inputParams.gcMonitorGcTreshold;
                    // Allow manual override with user defined values
                    for (Tuple2<String, String> setting : inputParams.processConfiguration) {
                        // Keys are compared exactly. When a key appears more than once, the last
                        // parseable value wins because the loop keeps overwriting; an unparseable
                        // value is skipped, so values 30 then abc give 30.
                        if ("solrevex.obsavo.spark.lookbacksecs".equals(setting._1)) {
                            try {
                                lookbackSeconds = Integer.parseInt(setting._2);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        if ("solrevex.obsavo.spark.gctreshold".equals(setting._1)) {
                            try {
                                gcThreshold = Double.parseDouble(setting._2);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                    // Both settings are applied before listen attaches the monitor to the
                    // underlying SparkContext.
                    monitor.setLookbackSecs(lookbackSeconds);
                    monitor.setGcTreshold(gcThreshold);
                    monitor.listen(sc.sc());
                } else {
                    System.out.println("Executor Health Monitoring disabled");
                }

                // process pushdown via spark
                PushdownRunner.OutputParams outputParams = runJob(sc, inputParams);

                // write output to HDFS
                ProcessOutputTO poto = new ProcessOutputTO(outputParams.partitionToAMD, outputParams.ioObjects, outputParams.logRecords, outputParams.macros);
                // A single partition makes potoDir hold one part file with the whole JSON
                // document.
                List<String> potoList = new ArrayList<>(1);
                potoList.add(poto.toJson());
                sc.parallelize(potoList, 1).saveAsTextFile(inputParams.potoDir);

            } catch (Throwable e) {
                // there was an exception: send the exception back

                // Handle exception serialization
                Throwable throwable = e;
                // Stays null unless the failure carried serialized logs, so the other branches
                // report no log records.
                Map<String, List<LogRecord>> logRecords = null;
                // Unpacking comes first: an exception shipped back with its logs is replaced by
                // the process exception it wraps, so the flag decision and the final rethrow use
                // that inner exception.
                ProcessExceptionWithLogs processExceptionWithLogs = PushdownTools.extractOriginalProcessExceptionWithLogs(throwable);
                boolean addUserErrorFlag = false;
                ProcessExceptionTO processExceptionTO;
                if (processExceptionWithLogs != null) {
                    // this is a serialized exception with logs, we unpack it and proceed
                    logRecords = processExceptionWithLogs.logRecords;
                    processExceptionTO = processExceptionWithLogs.processExceptionTO;
                    throwable = processExceptionTO.getProcessException();
                    if (throwable instanceof UserError) {
                        addUserErrorFlag = true;
                    }
                } else if (monitor.isJobKilled()) {
                    // Report as OOM
                    System.out.println("GC Monitor killed the application or OOM. Returning with exception.");
                    sc.sc().requestExecutors(1); // Request an executor back
                    // A GC monitor kill is reported as the spark.pushdown.oom user error but sets
                    // no flag file, so a later attempt is not blocked.
                    processExceptionTO = new ProcessExceptionTO(new UserError(null, "spark.pushdown.oom"));
                } else if (throwable.getMessage() != null && throwable.getMessage().contains("ExecutorLostFailure")) {
                    // Some other reason, notify user about possible OOM
                    processExceptionTO = new ProcessExceptionTO(new Exception("Process Pushdown possibly ran out of memory on the cluster."),
                            throwable.getStackTrace());
                } else if (throwable instanceof UserError) {
                    // A UserError thrown directly on the driver is passed through whole and marks
                    // the flag file.
                    processExceptionTO = new ProcessExceptionTO(throwable);
                    addUserErrorFlag = true;
                } else {
                    // Other failures become a plain Exception carrying only the original toString
                    // text and stack trace.
                    processExceptionTO = new ProcessExceptionTO(new Exception(throwable.toString()), throwable.getStackTrace());
                }

                // Write exception + logs
                ProcessOutputTO poto = new ProcessOutputTO(logRecords, processExceptionTO);
                List<String> mtoList = new ArrayList<>(1);
                mtoList.add(poto.toJson());
                // Same single-partition JSON write as the success path, into the same potoDir.
                sc.parallelize(mtoList, 1).saveAsTextFile(inputParams.potoDir);
                // Creating this empty file is what makes a later attempt fail fast at its start.
                if (addUserErrorFlag) {
                    FSDataOutputStream fin = null;
                    try {
                        FileSystem hdfs = FileSystem.get(sc.hadoopConfiguration());
                        fin = hdfs.create(new Path(inputParams.potoDir + "_PROCESS_ERROR_FLAG"));
                    } finally {
                        if (fin != null) {
                            fin.close();
                        }
                    }
                }
                // Rethrows the unpacked inner exception when logs were unwrapped and the original
                // one otherwise, so the driver still fails after reporting.
                throw throwable;
            }

        } finally {
            // close spark
            if (sc != null) {
                // Runs on success and failure alike, after the result or the exception has been
                // saved.
                sc.stop();
            }
        }
    }

    /**
     * Must be the first thing run does: the logging setting must exist before LogService loads,
     * and ParameterService.init must come before the transfer object is decoded.
     */
    private void tweakStaticInitializerSequence() {
        // LogService requires the property to be set before its class is loaded (static initializer)
        Settings.setSetting("solrevex.logging.resource-file-jar-path", "com.solrevex.resources.i18n.LogMessages");
        // Calling getRoot loads LogService now, after the setting is in place.
        LogService.getRoot();
        // NOTE: This invocation first, then loading anything relied upon by data transfer objects
        ParameterService.init();
    }

    private InputParams setupParameterFromPTO(BlobParameterTransferObject<ProcessPushdownParameter> pto) {
        InputParams inputParams = new InputParams();

        inputParams.inputDir = pto.getParameterAsString(ProcessPushdownParameter.INPUT_DIR);
        // Only the first entry of OUTPUT_DIRS is used.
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
        inputParams.processXML = (String) pto.getParameterAsBlobTO(ProcessPushdownParameter.PROCESS_XML).getPayload();
        inputParams.partitioningAttributeName = pto.getParameterAsString(ProcessPushdownParameter.PARTITIONING_ATTRIBUTE);
        inputParams.monitorExecutorGC = pto.getParameterAsBoolean(ProcessPushdownParameter.MONITOR_EXECUTOR_GC);
        inputParams.gcMonitorLookbackSeconds = pto.getParameterAsInteger(ProcessPushdownParameter.GCMONITOR_LOOKBACK_SECONDS);
        inputParams.gcMonitorGcTreshold = pto.getParameterAsDouble(ProcessPushdownParameter.GCMONITOR_GCTRESHOLD);
        // A null payload leaves an empty list; each element is cast to IOObject, so any other
        // element type fails here with ClassCastException.
        List<Object> maybeIoObjectList = (List<Object>) pto.getParameterAsBlobTO(ProcessPushdownParameter.IOOBJECTS).getPayload();
        inputParams.ioObjectList = new ArrayList<>();
        if (maybeIoObjectList != null) {
            for (Object ioObj : maybeIoObjectList) {
                inputParams.ioObjectList.add((IOObject) ioObj);
            }
        }
        // Never taken from the transfer object; it is always set to null.
        inputParams.connectionsXML = null;

        // Additional process configuration
        inputParams.processConfiguration = new ArrayList<>();
        String[] confKeys = pto.getParameterAsStringArray(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_KEYS);
        String[] confVals = pto.getParameterAsStringArray(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_VALUES);
        // A pair is built only while a value exists for the key: three keys with two values give
        // two tuples, and surplus values are ignored. Duplicate keys all stay in the list.
        for (int i = 0; i < confKeys.length; i++) {
            if (confVals.length > i) {
                inputParams.processConfiguration.add(new Tuple2<>(confKeys[i], confVals[i]));
                System.out.println("Setting parameters for process: (" + confKeys[i] + ", " + confVals[i] + ")");
            }
        }

        // Macro info
        inputParams.macros = new HashMap<>();
        String[] macroNames = pto.getParameterAsStringArray(ProcessPushdownParameter.MACRO_NAMES);
        String[] macroValues = pto.getParameterAsStringArray(ProcessPushdownParameter.MACRO_VALUES);
        // Matched by index like the configuration pairs, but stored in a map, so a repeated macro
        // name keeps its last value.
        for (int i = 0; i < macroNames.length; i++) {
            if (macroValues.length > i) {
                inputParams.macros.put(macroNames[i], macroValues[i]);
                System.out.println("Setting macros for process: (" + macroNames[i] + ", " + macroValues[i] + ")");
            }
        }

        // Extensions info
        String[] extensionsFileNames = pto.getParameterAsStringArray(ProcessPushdownParameter.EXTENSIONS_USED);
        // Arrays.asList gives a fixed-size list backed by the array, so adding to extensionsUsed
        // later would throw.
        inputParams.extensionsUsed = Arrays.asList(extensionsFileNames);

        inputParams.partitioningMode = PartitioningMode.getByName(pto.getParameterAsString(ProcessPushdownParameter.PARTITIONING_MODE));
        inputParams.partitionSizing = PartitionSizing.getByName(pto.getParameterAsString(ProcessPushdownParameter.PARTITION_SIZING));
        inputParams.numberOfPartitions = pto.getParameterAsInteger(ProcessPushdownParameter.NUMBER_OF_PARTITIONS);
        inputParams.partitionSize = pto.getParameterAsInteger(ProcessPushdownParameter.PARTITION_SIZE);
        inputParams.addPartitionIndex = pto.getParameterAsBoolean(ProcessPushdownParameter.ADD_PARTITION_INDEX);
        inputParams.setPartitionMacro = pto.getParameterAsBoolean(ProcessPushdownParameter.SET_PARTITION_MACRO);
        inputParams.partitionMacroName = pto.getParameterAsString(ProcessPushdownParameter.PARTITION_MACRO_NAME);
        inputParams.partitionMacroStartValue = pto.getParameterAsInteger(ProcessPushdownParameter.PARTITION_MACRO_START_VALUE);
        inputParams.inputStatisticsCountAll = pto.getParameterAsLong(ProcessPushdownParameter.INPUT_STATISTICS_COUNT_ALL);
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
        inputParams.bootstrap = pto.getParameterAsBoolean(ProcessPushdownParameter.BOOTSTRAP);
        inputParams.bootstrapMode = BootstrapingMode.getByName(pto.getParameterAsString(ProcessPushdownParameter.BOOTSTRAP_MODE));
        inputParams.bootstrapSize = pto.getParameterAsInteger(ProcessPushdownParameter.BOOTSTRAP_SIZE);
        inputParams.bootstrapProbability = pto.getParameterAsDouble(ProcessPushdownParameter.BOOTSTRAP_PROBABILITY);
        inputParams.seed = pto.getParameterAsLong(ProcessPushdownParameter.SEED);
        inputParams.numberOfBootstraps = pto.getParameterAsInteger(ProcessPushdownParameter.NUMBER_OF_BOOTSTRAPS);

        return inputParams;
    }
}
