/*
 * Runs the operators nested in this chain as one Spark job on the cluster and brings the results
 * back into the local process. doWork resets the per-run fields, clones the inner operators into a
 * standalone root process whose XML goes to the job, and stops early if any inner operator is
 * flagged as a problem. It then sorts the inputs: some are delivered locally, some are packed as
 * objects, and the first example set may be sampled or written to HDFS. Next it uploads the
 * extension archives, and the common and subclass parameters are collected in pushdownParams.
 * After submitting and monitoring the job, it reads a serialized output object back from HDFS,
 * then either rethrows the remote error or delivers outputs and macros. The same problem check
 * also runs at design time, where it adds setup errors, and the operator black- and whitelists are
 * loaded once per class and cached.
 */
package eu.obsavo.operator.meta;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.solrevex.MacroHandler;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.license.annotation.LicenseConstraint;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.impl.AbstractPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.Parameters;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.patterns.Visitor;
import com.solrevex.tools.plugin.Dependency;
import com.solrevex.tools.plugin.Plugin;
import com.solrevex.tools.plugin.PluginClassLoader;

import eu.obsavo.ConnectionOverrideProvider;
import eu.obsavo.ObsavoNest;
import eu.obsavo.KillableOperation;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.spark.LogRetrievalType;
import eu.obsavo.ObsavoOperatorChain;
import eu.obsavo.ObsavoTools;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.SparkResourceAllocationPolicy;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.HdfsUploadService;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.hive.UDFHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.manipulation.HiveSample;
import eu.obsavo.operator.ports.ObsavoPortPairExtender;
import eu.obsavo.operator.ports.metadata.HivePassThroughRule;
import eu.obsavo.operator.spark.SparkTools;
import eu.obsavo.spark.SerializableOperator;
import eu.obsavo.spark.SparkJobResult;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.spark.SparkVersion;
import eu.obsavo.tools.OperatorConnection;
import eu.obsavo.transfer.BlobParameterTransferObject;
import eu.obsavo.transfer.BlobTO;
import eu.obsavo.transfer.BlobTransferObject;
import eu.obsavo.transfer.ProcessExceptionTO;
import eu.obsavo.transfer.ProcessOutputTO;
import eu.obsavo.transfer.PushdownOutputAttributeMetaData;
import eu.obsavo.transfer.parameter.BootstrapingMode;
import eu.obsavo.transfer.parameter.CommonParameter;
import eu.obsavo.transfer.parameter.ProcessPushdownParameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Superclass of operators that process all their inputs on the cluster in a pushdown process.
 */
@LicenseConstraint(productId = "obsavo", constraintId = "rm-in-hadoop", value = "true", i18nKey = "obsavo_process_pushdown_op")
public abstract class PushdownOperator extends ObsavoOperatorChain implements ConnectionOverrideProvider {

	/**
	 * The first ExampleSet input and its mirror inside the subprocess; the constructor makes the
	 * outer port optional, so the same data may instead arrive on a further input.
	 */
	protected final InputPort exampleSetInput = getInputPorts().createPort("example set input");
	protected final OutputPort exampleSetInnerSource = getSubprocess(0).getInnerSources().createPort("example set input");
	protected final OutputPort exampleSetOutput = createOutputPort("example set output");
	/**
	 * Inner sink for the ExampleSet result; whatever feeds it decides whether doWork expects
	 * output files from the cluster or delivers a local object on exampleSetOutput.
	 */
	protected final InputPort exampleSetInnerSink = getSubprocess(0).getInnerSinks().createPort("example set output");

	/**
	 * Keys of the parameters declared in getParameterTypes; setupCommonPotoParams reads most of
	 * them into pushdownParams, and deliverOrMaterializeInputHes reads the sample flag.
	 */
	protected static final String PARAMETER_SAMPLE_DATA = "sample_data";
	protected static final String PARAMETER_BOOTSTRAP = "bootstrap_data";
	protected static final String PARAMETER_BOOTSTRAP_MODE = "bootstrap_mode";
	protected static final String PARAMETER_BOOTSTRAP_SIZE = "bootstrap_size";
	protected static final String PARAMETER_BOOTSTRAP_PROBABILITY = "bootstrap_probability";
	protected static final String PARAMETER_DRIVER_MEMORY = "driver_memory_(MB)";
	protected static final String PARAMETER_MONITOR_EXECUTOR_GC = "use_memory_monitor";
	protected static final String PARAMETER_CONFLIST = "configuration_parameters";
	protected static final String PARAMETER_LOG_LIMIT = "log_limit";

	/**
	 * Global preferences copied into the cluster process configuration when they have a value; an
	 * entry with the same key in configuration_parameters replaces them, because the user list is
	 * put into the map afterwards.
	 */
	protected static final Set<String> PROPAGATED_STUDIO_PARAMETERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"solrevex.update.beta_features.v3",
			"solrevex.gui.log_level")));

	/**
	 * Extension ids whose archives copyExtensionsToHDFS never uploads; an inner operator from one
	 * of these extensions, or from an extension that depends on one, is reported as BLACKLISTED.
	 */
	private static final String[] EXTENSION_ID_BLACKLIST = {
			"rm-extension-model-explorer",
			"model_simulator",

			"solrevex-extension-jdbc-connectors",
			"solrevex-extension-advanced-file-connectors",
			"solrevex-extension-remote-repository",

			"solrevex-Obsavo",
			"cloud_connectivity",
			"cloud_execution",
			"solrevex-extension-productivity",
			"social_media",
			"operator_recommender",
			"dataeditor",
			"process_scheduling",
			"rmx_hive",
			"rmx_obsavo"
	};

	/**
	 * A repository location parameter that starts with this prefix counts as absolute;
	 * getProblematicOperators accepts such a location only when it continues with the Samples
	 * repository name.
	 */
	public static final String REPOSITORY_PREFIX = "//";
	public static final String SAMPLES_REPOSITORY_NAME = "Samples";
	public static final String DB_REPOSITORY_NAME = "DB";

	/**
	 * Classpath JSON arrays of operator keys, loaded lazily by getOperatorWhitelist and
	 * getOperatorBlacklist. The volatile cached flag plus a lock per list makes the resource read
	 * at most once; the set stays null if the resource is absent or unreadable.
	 */
	protected static final String WHITELIST_PATH = "eu/obsavo/operator/meta/OperatorWhitelist.json";
	static volatile Set<String> whitelist = null;
	static volatile boolean whitelistCached = false;
	private static final Object whitelistLock = new Object();
	protected static final String BLACKLIST_PATH = "eu/obsavo/operator/meta/OperatorBlacklist.json";
	static volatile Set<String> blacklist = null;
	static volatile boolean blacklistCached = false;
	private static final Object blacklistLock = new Object();

	/**
	 * Per-run state shared by the steps of one doWork call; doWork resets all of it first.
	 * inputIoObjects holds further inputs that are shipped to the cluster instead of being
	 * delivered locally.
	 */
	protected List<IOObject> inputIoObjects;
	/**
	 * True when a further input is wired straight to the inner ExampleSet sink and was therefore
	 * handled locally, so doWork does not demand an output directory.
	 */
	protected boolean ioInExaOutConnected;
	/**
	 * Where the inner source of the first ExampleSet leads; set by deliverOrMaterializeInputHes
	 * and read again when doWork checks the output directory.
	 */
	protected FirstHesConnection firstHesConn;
	/**
	 * All arguments of the Spark job, filled in order by setupInOutPorts,
	 * deliverOrMaterializeInputHes, setupCommonPotoParams, setupSpecParams and
	 * prepareSparkJobSubmission.
	 */
	protected BlobParameterTransferObject<ProcessPushdownParameter> pushdownParams;
	/**
	 * These three must be set by prepareSparkJobSubmission; submitSparkJob throws an
	 * OperatorException before running the job if any of them is still null.
	 */
	protected SparkOperation sparkExecutionMethod;
	protected SparkResourceAllocationPolicy sparkResourceAllocationPolicy;
	protected Map<String, Object> sparkResourceAllocationPolicyParams;

	/**
	 * Operators at or below this compatibility level that deliver inputs use PARQUET as the
	 * default and as the fallback file format; all others use TEXTFILE, both in getParameterTypes
	 * and in getFileFormat.
	 */
	public static final OperatorVersion VERSION_INCOMPATIBLE_MISSING_HANDLING = new OperatorVersion("7.3.1");

	@Override
	public void doWork() throws OperatorException {
		// The Nest provides the connection and the cleaning setting; only the three directories
		// created below are closed in the finally block of this method.
		final HadoopContext hadoopContext = getHadoopContext();
		final ObsavoNest nest = getObsavoNest();
		// The input sets are repointed to tables in this directory, so the Nest deletes it when it ends.
		TempHDFSDirectory inputDirectory = new TempHDFSDirectory(nest, hadoopContext);
		// Each of these follows the Nest's cleaning setting: outputDirectory gets the ExampleSet
		// written by the job, tempDirectory is scratch space for the job, and potoDirectory gets
		// the serialized ProcessOutputTO.
		TempHDFSDirectory outputDirectory = new TempHDFSDirectory(hadoopContext.getMapReduceHDFSHandler(),
				nest.isCleaningEnabled());
		TempHDFSDirectory tempDirectory = new TempHDFSDirectory(hadoopContext.getMapReduceHDFSHandler(),
				nest.isCleaningEnabled());

		TempHDFSDirectory potoDirectory = new TempHDFSDirectory(hadoopContext.getMapReduceHDFSHandler(),
				nest.isCleaningEnabled());

		// Reset before the try block; deliverOrMaterializeInputHes sets it again, and doWork reads
		// it after the job succeeds.
		firstHesConn = FirstHesConnection.NONE;

		try {

			// Clearing every per-run field keeps inputs, parameters or Spark settings of an
			// earlier run of this operator from leaking into this one.
			this.inputIoObjects = new ArrayList<>();
			pushdownParams = new BlobParameterTransferObject<>();
			ioInExaOutConnected = false;
			sparkExecutionMethod = null;
			sparkResourceAllocationPolicy = null;
			sparkResourceAllocationPolicyParams = null;

			// The XML is built from clones of the inner operators, before any port is delivered,
			// so it reflects the current design of the subprocess.
			String processXML = new SerializableOperator(replaceWithProcessRootOperator()).getXML();

			// Blacklisted, licensed or invalid-repository operators end the run here, before any
			// data is moved or uploaded.
			assertProcessIsRunnable();
			// Must run before setupCommonPotoParams, because it fills inputIoObjects, which that
			// method packs into the IOOBJECTS parameter, and it writes UNCONNECTED_EXA_SOURCE.
			HadoopExampleSet inputHes = setupInOutPorts();

			// May replace the input with a sample view, and when the data is materialized it
			// writes INPUT_DIR and the attribute arrays.
			inputHes = deliverOrMaterializeInputHes(inputHes, inputDirectory);

			// The returned file names are used twice: as the EXTENSIONS_USED parameter and, with a
			// path prefix, as extra jars in submitSparkJob.
			List<String> extensionFileNames = copyExtensionsToHDFS();

			// checkParameters can reject the run before anything is submitted; setupSpecParams
			// runs after the common parameters, and prepareSparkJobSubmission runs last, just
			// before submission.
			checkParameters(inputHes);
			setupCommonPotoParams(outputDirectory, tempDirectory, potoDirectory, processXML, extensionFileNames);
			setupSpecParams();

			// Lock-free queues, because the monitoring thread started in submitSparkJob and the
			// Spark handler exchange messages through them from different threads.
			final Queue<String> messageQueue = new ConcurrentLinkedQueue<>();
			final Queue<String> commandQueue = new ConcurrentLinkedQueue<>();

			prepareSparkJobSubmission(inputHes);
			SparkTools.SparkFinalState finalState = submitSparkJob(extensionFileNames, messageQueue, commandQueue);

			//Here goes the local part of processing the spark result
			potoDirectory.cleanNonDataFiles();

			// When the job was killed, checkForOperationStop is first given the chance to report a
			// user stop; if it returns normally, the kill is reported as a user error.
			if (finalState.equals(SparkTools.SparkFinalState.KILLED)) {
				checkForOperationStop();
				throw new UserError(this, "spark.job_killed");
			}

			// reading the Process Output Transfer Object to retrieve output data
			ProcessOutputTO poto = readPotoData(potoDirectory);

			if (finalState.equals(SparkTools.SparkFinalState.FAILED)) {
				ProcessExceptionTO processExceptionTO = poto.getProcessExceptionTO();
				if (processExceptionTO != null) {
					// The remote exception is rebuilt against all inner operators and this
					// operator; an OperatorException is rethrown as is, and any other throwable is
					// wrapped with a message.
					Throwable processException = processExceptionTO.restoreOperatorException(getAllInnerOperators(), this);
					if (processException instanceof OperatorException) {
						throw (OperatorException) processException;
					} else {
						throw ObsavoTools.formattedOperatorException("Spark job failed with an exception.", processException);
					}
				} else {
					throw new OperatorException("Spark job failed. Could not retrieve exception.");
				}
			}

			// A final state other than KILLED, FAILED or SUCCEEDED ends the run without delivering
			// outputs or macros.
			if (finalState.equals(SparkTools.SparkFinalState.SUCCEEDED)) {
				// The output directory is required only when the cluster is meant to feed the
				// inner ExampleSet sink: not when the first input passes straight through, and not
				// when a further input was already wired to that sink.
				if (firstHesConn != FirstHesConnection.TO_FIRST_EXA_OUT) {
					if (exampleSetInnerSink.isConnected() && !ioInExaOutConnected) {
						if (!getMapReduceHDFSHandler().exists(outputDirectory.getFullPath())) {
							throw new UserError(this, "spark.pushdown.output_missing");
						}
					}
				}

				collectResultsAndDeliverOutputs(outputDirectory, poto);

				// Macros set by the pushed-down process are copied into the enclosing process's
				// macro handler, after the outputs have been delivered.
				Map<String, String> macros = poto.getMacros();
				MacroHandler mh = getParent().getProcess().getMacroHandler();
				for (Map.Entry<String, String> macro : macros.entrySet()) {
					mh.addMacro(macro.getKey(), macro.getValue());
				}
			}

		} finally {
			// Closing in finally releases these directories on success and on every error path;
			// inputDirectory is left to the Nest.
			outputDirectory.close();
			tempDirectory.close();
			potoDirectory.close();
		}
	}

	/**
	 * Extend this method to perform user checks during execution. The input {@link HadoopExampleSet} and its statistics can be
	 * used to check operator configuration.
	 * Throwing {@link UserError} will stop the pushdown operator execution and presents the error to the user.
	 *
	 * @param firstInputHes
	 * 		the input of the pushdown operator, might be {@code null}
	 * @throws UserError
	 */
	protected void checkParameters(HadoopExampleSet firstInputHes) throws UserError {
	}

	/**
	 * Extend this method to set parameters of the specific pushdown operator here.
	 *
	 * @throws UserError
	 * 		technical issue with the parameter(s)
	 */
	protected abstract void setupSpecParams() throws UserError;

	/**
	 * Extending the {@link PushdownOperator} requires to implement this method. Here, the Spark job must be prepared:
	 * {@link #sparkExecutionMethod}, {@link #sparkResourceAllocationPolicy} and {@link #sparkResourceAllocationPolicyParams}
	 * have to be set. The arguments that the job will use are stored in {@link #pushdownParams}. This method is
	 * executed just before the job is submitted.
	 *
	 * @param inputHes
	 * 		{@link HadoopExampleSet} object, that contains the input data on HDFS
	 * @throws OperatorException
	 * 		in case of an error
	 * @throws UndefinedParameterError
	 * 		a required parameter is not set
	 */
	public abstract void prepareSparkJobSubmission(HadoopExampleSet inputHes) throws OperatorException, UndefinedParameterError;

	/**
	 * The ExampleSet output is handled first; then the other objects from the cluster go, in
	 * order, to the output pairs that are still free. For example, with pairs p1 (already given
	 * data by setupInOutPorts), p2 (inner sink unconnected) and p3, the first object goes to p3.
	 */
	protected void collectResultsAndDeliverOutputs(TempHDFSDirectory outputDirectory, ProcessOutputTO poto) throws OperatorException {

		// Adding the output IOObjects to the output ports of this operator
		List<IOObject> outputIOObjectList = new ArrayList<>();

		// deliver the special ExampleSet output from Hadoop to the output port
		deliverExaOutput(poto, outputDirectory);

		// add other IOObjects produced on the cluster
		for (Object ioObj : poto.getIOObjects()) {
			// Each element of the transfer object's list is expected to be an IOObject; any other
			// type fails here with a ClassCastException.
			outputIOObjectList.add((IOObject) ioObj);
		}

		// assign IOObjects to output
		Iterator<PortPairExtender.PortPair> portIterator = outputExtender.getManagedPairs().iterator();
		for (IOObject object : outputIOObjectList) {
			PortPairExtender.PortPair pair = portIterator.next();
			IOObject data = pair.getOutputPort().getAnyDataOrNull();
			// Pairs that already got data locally, or whose inner sink is unconnected, are
			// skipped, so the cluster results fill the remaining connected sinks in port order.
			while (data != null || !pair.getInputPort().isConnected()) {
				pair = portIterator.next();
				data = pair.getOutputPort().getAnyDataOrNull();
			}
			pair.getOutputPort().deliver(object);
		}
	}

	protected void deliverExaOutput(final ProcessOutputTO poto, final TempHDFSDirectory outputDirectory) throws OperatorException {
		// Only when the subclass reports the ExampleSet output as used; otherwise the files in
		// outputDirectory are not read.
		if (isExaOutputConnected()) {
			// Attribute metadata is looked up under the empty partition name and turned into the
			// column definitions of a new Hive table.
			List<PushdownOutputAttributeMetaData> amdList = poto.getAMDForPartition("");
			Map<Attribute, String> attributesWithRole = getAttributesWithRole(amdList);

			String newOutputTableName = getTempTableName();
			// The table is declared as delimited text with a backslash escape, and the job's files
			// in outputDirectory are then loaded into it before it is wrapped as the output
			// ExampleSet.
			HadoopExampleSetFactory.createHiveTable(getHiveHandler(), newOutputTableName, attributesWithRole,
					false, String.format("ROW FORMAT DELIMITED FIELDS TERMINATED BY '\\001' escaped by '\\\\' STORED AS %s", FileFormatHive.TEXTFILE));
			outputDirectory.loadDataIntoHive(getHiveHandler(), newOutputTableName, true, true);

			createExampleSet(exampleSetOutput, newOutputTableName, null, true,
					null, null, null, null, null);
		}
	}

	protected Map<Attribute, String> getAttributesWithRole(List<PushdownOutputAttributeMetaData> amdList) {
		// A LinkedHashMap keeps the attributes in the order of the metadata list.
		Map<Attribute, String> attributesWithRole = new LinkedHashMap<>();
		for (PushdownOutputAttributeMetaData amd : amdList) {
			String role = amd.getRole();
			int ontologyType = amd.getType();

			List<String> binValues = amd.getNominalMapping();
			String negativeValue = null;
			String positiveValue = null;
			// A nominal mapping is read as negative value first, positive value second, and is
			// applied only to BINOMINAL attributes. For example, ["no", "yes"] maps "no" to 0 and
			// "yes" to 1; a mapping list must hold at least two entries.
			if (binValues != null) {
				negativeValue = binValues.get(0);
				positiveValue = binValues.get(1);
			}
			Attribute attribute = AttributeFactory.createAttribute(amd.getAttributeName(), ontologyType);
			if (ontologyType == Ontology.BINOMINAL) {
				BinominalMapping mapping = new BinominalMapping();
				mapping.setMapping(negativeValue, 0);
				mapping.setMapping(positiveValue, 1);
				attribute.setMapping(mapping);
			}
			attributesWithRole.put(attribute, role);
		}
		// Called on the whole key set after every attribute exists, so all names are handled in
		// one pass before the map is returned.
		ObsavoTools.canonizeAndUniquifyAttributes(attributesWithRole.keySet());
		return attributesWithRole;
	}

	private ProcessOutputTO readPotoData(TempHDFSDirectory potoDirectory) throws UserError {
		// By default handleUnknownRunnerError throws; a subclass override that returns normally
		// lets the read go on and fail in the reader instead.
		if (!getMapReduceHDFSHandler().exists(potoDirectory.getFullPath())) {
			handleUnknownRunnerError();
		}
		// Lines are appended with no separator, so the whole directory content is parsed as one
		// JSON text.
		StringBuffer json = new StringBuffer();
		try {
			MapReduceHDFSHandler.HDFSDirectoryReader reader = getMapReduceHDFSHandler().new HDFSDirectoryReader(potoDirectory.getSubDir());
			String row = null;
			while ((row = reader.readLineFromDirectory()) != null) {
				json.append(row);
			}
		} catch (IOException ex) {
			throw new UserError(this, "spark.pushdown.poto_read", new Object[] { ex });
		}
		// An existing but empty directory is reported separately from a read failure.
		if (json.length() == 0) {
			throw new UserError(this, "spark.pushdown.poto_read_empty");
		}
		ProcessOutputTO poto = null;
		try {
			poto = BlobTransferObject.fromJson(json.toString(), ProcessOutputTO.class);
		} catch (JsonParseException ex) {
			// A parse error is reported with its cause rather than the JsonParseException itself.
			throw new UserError(this, ex.getCause(), "spark.pushdown.deserialize_blob");
		}
		// Log records from the job are printed unless the subclass turns log retrieval off.
		if (getLogRetrievalType() != LogRetrievalType.NONE) {
			log(poto.getLogRecords());
		}
		return poto;
	}

	/**
	 * Which logs of the cluster process are shown here: all of them, unless a subclass says otherwise.
	 */
	protected LogRetrievalType getLogRetrievalType() {
		return LogRetrievalType.ALL;
	}

	protected void handleUnknownRunnerError() throws UserError {
		throw new UserError(this, "spark.pushdown.poto_read");
	}

	protected void setupCommonPotoParams(final TempHDFSDirectory outputDirectory, final TempHDFSDirectory tempDirectory, final TempHDFSDirectory potoDirectory,
									   final String processXML, final List<String> extensionFileNames) throws UndefinedParameterError {
		// The compatibility level and the cloned process XML let the cluster side rebuild the same
		// process; the packed input objects come from setupInOutPorts.
		pushdownParams.setParameter(ProcessPushdownParameter.OBSAVO_VERSION, getCompatibilityLevel().toString());
		pushdownParams.setParameter(ProcessPushdownParameter.PROCESS_XML, new BlobTO(processXML));

		pushdownParams.setParameter(ProcessPushdownParameter.IOOBJECTS, new BlobTO(inputIoObjects));
		pushdownParams.setParameter(ProcessPushdownParameter.OUTPUT_DIRS, new String[] { outputDirectory.getFullPath() });
		pushdownParams.setParameter(ProcessPushdownParameter.TEMP_DIR, tempDirectory.getFullPath());
		pushdownParams.setParameter(ProcessPushdownParameter.POTO_DIR, potoDirectory.getFullPath());
		pushdownParams.setParameter(ProcessPushdownParameter.EXA_OUTPUT_CONNECTED, isExaOutputConnected());
		pushdownParams.setParameter(ProcessPushdownParameter.MONITOR_EXECUTOR_GC, getParameterAsBoolean(PARAMETER_MONITOR_EXECUTOR_GC));

		// Lookback and threshold come from the connection entry when one is reachable, otherwise
		// from fixed defaults. The lookback is sent in whole seconds, so a five-minute Duration
		// becomes 300; toIntExact throws ArithmeticException if the value does not fit in an int.
		Duration sparkGCMonitorLookBack = ObsavoConnectionEntry.DEFAULT_SPARK_GC_MONITOR_LOOKBACK;
		if (getMapReduceHDFSHandler() != null
				&& getMapReduceHDFSHandler().getConnectionEntry() != null) {
			sparkGCMonitorLookBack = getMapReduceHDFSHandler().getConnectionEntry().getSparkGCMonitorLookback();
		}
		pushdownParams.setParameter(ProcessPushdownParameter.GCMONITOR_LOOKBACK_SECONDS, Math.toIntExact(sparkGCMonitorLookBack.getSeconds()));

		double sparkGCMonitorThershold = 0.98;
		if (getMapReduceHDFSHandler() != null
				&& getMapReduceHDFSHandler().getConnectionEntry() != null) {
			sparkGCMonitorThershold = getMapReduceHDFSHandler().getConnectionEntry().getSparkGCThreshold();
		}
		pushdownParams.setParameter(ProcessPushdownParameter.GCMONITOR_GCTRESHOLD, sparkGCMonitorThershold);

		pushdownParams.setParameter(ProcessPushdownParameter.FILE_FORMAT, getFileFormat().name());

		// user configuration settings
		Map<String, String> rmConfiguration = new HashMap<>();
		for (String paramKey : PROPAGATED_STUDIO_PARAMETERS) {
			String paramValue = ParameterService.getParameterValue(paramKey);
			if (paramValue != null) {
				rmConfiguration.put(paramKey, paramValue);
			}
		}
		try {
			List<String[]> parameterList = this.getParameterList(PARAMETER_CONFLIST);
			for (String[] p : parameterList) {
				rmConfiguration.put(p[0], p[1]);
			}
		} catch (UndefinedParameterError upe) {
		}
		List<String> confListKeys = new ArrayList<>();
		List<String> confListVals = new ArrayList<>();
		for (Map.Entry<String, String> entry : rmConfiguration.entrySet()) {
			confListKeys.add(entry.getKey());
			confListVals.add(entry.getValue());
		}
		pushdownParams.setParameter(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_KEYS, confListKeys.toArray(new String[0]));
		pushdownParams.setParameter(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_VALUES, confListVals.toArray(new String[0]));

		// Every macro defined in the process at this moment is sent, again as parallel name and
		// value arrays.
		List<String> macroNames = new ArrayList<>();
		List<String> macroValues = new ArrayList<>();
		MacroHandler mh = getProcess().getMacroHandler();
		Iterator<String> i = mh.getDefinedMacroNames();
		while (i.hasNext()) {
			String macroName = i.next();
			String macroValue = mh.getMacro(macroName);
			macroNames.add(macroName);
			macroValues.add(macroValue);
		}
		pushdownParams.setParameter(ProcessPushdownParameter.MACRO_NAMES, macroNames.toArray(new String[0]));
		pushdownParams.setParameter(ProcessPushdownParameter.MACRO_VALUES, macroValues.toArray(new String[0]));

		pushdownParams.setParameter(ProcessPushdownParameter.EXTENSIONS_USED, extensionFileNames.toArray(new String[0]));

		pushdownParams.setParameter(ProcessPushdownParameter.LOG_LIMIT, getParameterAsInt(PARAMETER_LOG_LIMIT));

		// Bootstrap settings are sent even when bootstrapping is off; the seed is drawn from this
		// operator's random generator on every run.
		pushdownParams.setParameter(ProcessPushdownParameter.BOOTSTRAP, getParameterAsBoolean(PARAMETER_BOOTSTRAP));
		pushdownParams.setParameter(ProcessPushdownParameter.BOOTSTRAP_MODE, getParameterAsString(PARAMETER_BOOTSTRAP_MODE));
		pushdownParams.setParameter(ProcessPushdownParameter.BOOTSTRAP_SIZE, getParameterAsInt(PARAMETER_BOOTSTRAP_SIZE));
		pushdownParams.setParameter(ProcessPushdownParameter.BOOTSTRAP_PROBABILITY, getParameterAsDouble(PARAMETER_BOOTSTRAP_PROBABILITY));
		pushdownParams.setParameter(ProcessPushdownParameter.SEED, RandomGenerator.getRandomGenerator(this).nextLong());
	}

	/**
	 * The file_format value, or a fallback when it is undefined. For example, an operator at
	 * compatibility 7.3.1 that delivers inputs falls back to PARQUET, while one at a later level,
	 * or one that does not deliver, falls back to TEXTFILE.
	 */
	private CommonParameter.FileFormat getFileFormat() {
		String ff;
		try {
			ff = this.getParameterAsString("file_format");
		} catch (UndefinedParameterError e) {
			// Retain previous backend behavior for handling unknown values, but only for old versions of the operator
			if (deliverIfPossible() && getCompatibilityLevel().isAtMost(VERSION_INCOMPATIBLE_MISSING_HANDLING)) {
				// backward compatibility
				ff = CommonParameter.FileFormat.PARQUET.name();
			} else {
				ff = CommonParameter.FileFormat.TEXTFILE.name();
			}
		}
		return CommonParameter.FileFormat.getByName(ff);
	}

	private SparkTools.SparkFinalState submitSparkJob(List<String> extensionsToShip, Queue<String> messageQueue, Queue<String> commandQueue) throws OperatorException {
		try {

			// ############################# start the monitoring thread
			try {
				// The monitoring thread is started before submission; a kill at this point is
				// reported as a process stop.
				SparkTools.startMonitoringThread(this, messageQueue, commandQueue, true);
			} catch (OperationKilledException e) {
				throw new ProcessStoppedException(this);
			}

			checkForStop();

			// ############################# submit and monitor the spark job
			SparkTools.SparkFinalState finalState = SparkTools.SparkFinalState.FAILED;

			// The fixed properties allow a single attempt per task and turn off output spec
			// validation; Hive-version properties are added last, so they replace a fixed one with
			// the same key.
			Map<String, String> specialProps = new HashMap<>();
			specialProps.put("spark.task.maxFailures", "1");
			specialProps.put("spark.hadoop.validateOutputSpecs", "false");
			specialProps.putAll(SparkTools.getSpecialSparkPropsForHiveVersion(getObsavoNest().getCurrentConnection().getHiveVersion()));

			// The jar list starts with the pushdown dependencies on HDFS, then gets each shipped
			// extension under the "_shared" subdirectory. For example, with a connection directory
			// "/tmp/rm/" and an archive "ext.jar", the entry is "/tmp/rm/_shared/ext.jar".
			List<String> jars = getUDFHandler().ensurePushdownDependenciesOnHDFS(this, null);

			String location = getMapReduceHDFSHandler().getConnectionEntry().getHdfsDirectoryWithTrailSlash() + "_shared";
			for (String extensionFileName : extensionsToShip) {
				jars.add(location + "/" + extensionFileName);
			}
			// Checked only after the dependency jars are in place and the monitoring thread has
			// started.
			if (sparkExecutionMethod == null || sparkResourceAllocationPolicy == null || sparkResourceAllocationPolicyParams == null) {
				throw new OperatorException("The Spark job could not be submitted, because the execution method and resource allocation policy is not initialised.");
			}

			SparkJobResult result = getHadoopContext().getSparkHandler().runSpark(this, this, sparkExecutionMethod,
					sparkResourceAllocationPolicy, sparkResourceAllocationPolicyParams, messageQueue, commandQueue, specialProps, jars, null, pushdownParams, null);
			finalState = result.getFinalState();

			return finalState;

		} catch (IOException e) {
			// Only IOExceptions are turned into a formatted OperatorException here; every other
			// exception passes through unchanged.
			throw ObsavoTools.formattedOperatorException("The Spark job could not be submitted.", e);
		}
	}

	private HadoopExampleSet deliverOrMaterializeInputHes(HadoopExampleSet inputHes, final TempHDFSDirectory inputDirectory) throws OperatorException {
		// Three cases: the inner source is wired straight to the inner ExampleSet sink
		// (TO_FIRST_EXA_OUT), it is wired to an output extender sink (TO_IOOBJECT_OUT), or neither
		// (NONE). A null input returns null and sets no input parameters.
		if (exampleSetInnerSource.getDestination() == exampleSetInnerSink) {
			firstHesConn = FirstHesConnection.TO_FIRST_EXA_OUT;
		} else {
			firstHesConn = FirstHesConnection.NONE;
		}
		if (inputHes != null) {
			HadoopExampleSet sampleHes = inputHes;
			// With sampling on, the sample view replaces the input everywhere below, both for
			// local delivery and for materialization.
			if (getParameterAsBoolean(PARAMETER_SAMPLE_DATA)) {
				sampleHes = getSampleHes(inputHes);
			}
			if (firstHesConn != FirstHesConnection.TO_FIRST_EXA_OUT) {
				for (PortPairExtender.PortPair outputPair : outputExtender.getManagedPairs()) {
					if (outputPair.getInputPort() == exampleSetInnerSource.getDestination()) {
						firstHesConn = FirstHesConnection.TO_IOOBJECT_OUT;
						if (deliverIfPossible()) {
							outputPair.getOutputPort().deliver(sampleHes);
						}
						break;
					}
				}
				// only materialize data in case there is a path on which
				// we need to deliver data and the hes is not already
				// delivered
				if (firstHesConn == FirstHesConnection.NONE && deliverIfPossible()) {
					CommonParameter.FileFormat ff = getFileFormat();
					sampleHes.materializeInFileFormat(this, inputDirectory,
							CommonParameter.FileFormat.PARQUET.equals(ff) ? FileFormatHive.PARQUET : FileFormatHive.TEXTFILE);
					addMetaDataToPoto(sampleHes);
				}
			} else if (deliverIfPossible()) {
				exampleSetOutput.deliver(sampleHes);
			}
			// Without local delivery, the job itself must produce every output, so the input is
			// always written and described to it.
			if (!deliverIfPossible()) {
				CommonParameter.FileFormat ff = getFileFormat();
				sampleHes.materializeInFileFormat(this, inputDirectory,
						CommonParameter.FileFormat.PARQUET.equals(ff) ? FileFormatHive.PARQUET : FileFormatHive.TEXTFILE);
				addMetaDataToPoto(sampleHes);
			}
			return sampleHes;
		}
		return null;
	}

	/**
	 * Pairs an inner operator with the reason it is a problem; getProblematicOperators creates
	 * these, and the design-time and runtime checks map each type to an error, a warning or an
	 * exception.
	 */
	public static class ProblemOperator {

		public enum ProblemType {
			BLACKLISTED, LICENSED, NOTWHITELISTED, FILE_ACCESS, INVALID_REPOSITORY_USED
		}

		private Operator operator;
		private ProblemType type;

		public ProblemOperator(Operator operator, ProblemType type) {
			this.operator = operator;
			this.type = type;
		}

		public Operator getOperator() {
			return operator;
		}

		public ProblemType getProblemType() {
			return type;
		}
	}

	/**
	 * Target of the first ExampleSet's inner source, as worked out in
	 * deliverOrMaterializeInputHes.
	 */
	public static enum FirstHesConnection {
		NONE, TO_FIRST_EXA_OUT, TO_IOOBJECT_OUT
	}

	/**
	 * Field initializer, so it runs before the constructor body starts the extender; an ExampleSet
	 * arriving on a further input gets a warning, because setupInOutPorts loads such sets into
	 * memory.
	 */
	protected ObsavoPortPairExtender inputExtender = new ObsavoPortPairExtender(this, "input", getInputPorts(),
			getSubprocess(0).getInnerSources(), true) {

		@Override
		protected MetaData transformMetaData(MetaData md) {
			if (md instanceof ExampleSetMetaData) {
				PushdownOperator.this.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, PushdownOperator.this.getPortOwner(), "type_not_recommended",
						"large ExampleSet", "first input"));
			}
			return super.transformMetaData(md);
		}
	};

	/**
	 * Initialized during construction, before the subclass's own field initializers have run, so
	 * an implementation of createOutputExtender must not rely on subclass instance fields.
	 */
	protected PortPairExtender outputExtender = createOutputExtender();

	/**
	 * A copy of a LogRecord that also carries the name of the pushdown operator whose job produced
	 * it.
	 */
	public static class PushdownLogRecord extends LogRecord {

		private static final long serialVersionUID = -6360978388130874095L;

		private String pushdownOperatorName;

		public String getPushdownOperatorName() {
			return this.pushdownOperatorName;
		}

		public PushdownLogRecord(LogRecord record, String operatorName) {
			// The constructor sets a fresh sequence number, so the original's number is copied
			// back along with source, thread, time, thrown, logger and resource bundle data.
			super(record.getLevel(), record.getMessage());
			this.setSequenceNumber(record.getSequenceNumber());
			this.setSourceClassName(record.getSourceClassName());
			this.setSourceMethodName(record.getSourceMethodName());
			this.setThreadID(record.getThreadID());
			this.setMillis(record.getMillis());
			this.setThrown(record.getThrown());
			this.setLoggerName(record.getLoggerName());
			this.setResourceBundleName(record.getResourceBundleName());
			this.setParameters(record.getParameters());
			this.setResourceBundle(record.getResourceBundle());
			this.pushdownOperatorName = operatorName;
		}
	}

	private void log(Map<String, List<LogRecord>> logRecords) {
		try {
			// Output is framed by the operator name and break lines even when there are no
			// records.
			LogService.getRoot().log(Level.INFO, String.format("%s:", getName()));
			final String logBreak = "----------------------------------------------------------------------------------------------------";
			final String keyFormat = "=================%s=================";
			LogService.getRoot().log(Level.INFO, logBreak);
			if (logRecords != null) {

				// The driver entry is removed from the map first (which changes the caller's map),
				// so it is printed last and not counted as a partition.
				List<LogRecord> driverLogs = logRecords.remove("%%%driverlog%%%");

				for (Map.Entry<String, List<LogRecord>> e : logRecords.entrySet()) {
					List<LogRecord> partitionLogs = e.getValue();
					if (!partitionLogs.isEmpty()) {
						// The partition header uses the highest level among its records, so it
						// appears whenever one of its records does. For example, records at INFO
						// and WARNING give a WARNING header.
						Level max = partitionLogs.stream()
								.filter(lr -> lr != null && lr.getLevel() != null)
								.map(LogRecord::getLevel)
								.max(Comparator.comparingInt(Level::intValue)).orElse(Level.INFO);
						// A header is written only when more than one partition remains, so a map
						// holding the driver entry and one partition prints no partition header.
						if (logRecords.size() > 1) {
							LogService.getRoot().log(max, String.format(keyFormat, e.getKey()));
						}
						// Records are sorted by timestamp and wrapped so they carry this
						// operator's name.
						partitionLogs.stream()
								.sorted(Comparator.comparingLong(LogRecord::getMillis))
								.forEach(record -> LogService.getRoot().log(new PushdownLogRecord(record, this.getName())));
					} else {
						if (logRecords.size() > 1) {
							LogService.getRoot().log(Level.FINE, String.format(keyFormat, e.getKey()));
						}
						LogService.getRoot().log(Level.FINE, "No logs generated on the partitions.");
					}
				}

				if (driverLogs != null && !driverLogs.isEmpty()) {
					LogService.getRoot().log(Level.INFO, String.format(keyFormat, "Driver Logs"));
					for (LogRecord logRecord : driverLogs) {
						LogService.getRoot().log(logRecord);
					}
				}
			}
			LogService.getRoot().log(Level.INFO, logBreak);
		} catch (Throwable t) {
			// Any failure is printed to standard error and rethrown, so readPotoData fails with
			// it.
			t.printStackTrace();
			throw t;
		}
	}

	protected abstract PortPairExtender createOutputExtender();

	protected HadoopExampleSet setupInOutPorts() throws OperatorException {
		HadoopExampleSet inputHes = null;
		// if the first input will be delivered on some port anyway, we
		// can skip creating a HadoopExampleSet
		if (exampleSetInnerSource.isConnected() || !deliverIfPossible()) {
			inputHes = getHesFromInputPort(exampleSetInput);
		}
		// Tells the job that a first input exists although no inner operator reads it.
		pushdownParams.setParameter(ProcessPushdownParameter.UNCONNECTED_EXA_SOURCE, !exampleSetInnerSource.isConnected() && inputHes != null);
		for (PortPairExtender.PortPair portPair : inputExtender.getManagedPairs()) {
			IOObject input = portPair.getInputPort().getAnyDataOrNull();
			if (input != null) {
				if (input instanceof ExampleSet) {
					// an ExampleSet on a further input is only accepted together with a first input
					// that is processed on the cluster; it is then processed in the memory
					if (deliverIfPossible() && !exampleSetInnerSource.isConnected() || inputHes == null) {
						throw new UserError(this, 1029, "ExampleSet");
					}
					LogService.getRoot().warning("ExampleSet on the " + portPair.getInputPort().getName() + " port is processed in the memory.");
					if (input instanceof HadoopExampleSet) {
						HadoopExampleSet furtherInputHes = (HadoopExampleSet) input;
						final ExampleTable met;
						try {
							// The further set is loaded with the Nest's sample size and turned
							// into an in-memory ExampleSet before it is shipped or delivered.
							met = furtherInputHes.getExampleTable(this, getHiveHandler(), getObsavoNest().getSampleSize(), false);
							input = ObsavoTools.createMemoryExampleSet(met, furtherInputHes);
						} catch (HiveTableException ex) {
							throw new OperatorException("MemoryExampleSet creation failed.", ex);
						}
					}
				}
				// only deliver the object if it will not be used in the Spark computation
				boolean deliveredNow = false;
				// Inputs whose inner source is unconnected are neither delivered nor shipped. With
				// local delivery off, nothing is delivered here, so every connected input is
				// shipped; the root process keeps those direct links.
				if (portPair.getOutputPort().isConnected()) {
					for (PortPairExtender.PortPair outputPair : outputExtender.getManagedPairs()) {
						if (outputPair.getInputPort() == portPair.getOutputPort().getDestination()) {
							if (deliverIfPossible()) {
								deliveredNow = true;
								outputPair.getOutputPort().deliver(input);
							}
							break;
						}
					}
					// A further input wired straight to the inner ExampleSet sink must be an
					// ExampleSet; marking ioInExaOutConnected stops doWork from demanding an
					// output directory.
					if (portPair.getOutputPort().getDestination() == exampleSetInnerSink) {
						if (!(input instanceof ExampleSet)) {
							throw new UserError(this, "spark.pushdown.wrong_output_type", input.getClass().getSimpleName());
						}
						if (deliverIfPossible()) {
							deliveredNow = true;
							exampleSetOutput.deliver(input);
						}
						ioInExaOutConnected = true;
					}
					if (!deliveredNow) {
						inputIoObjects.add(input);
					}
				}
			}
		}
		return inputHes;
	}

	private List<String> copyExtensionsToHDFS() throws OperatorException {
		List<String> extensionFileNames = new ArrayList<>();
		Set<Plugin> pluginsToShip = new HashSet<>();
		// Find all operator that are contained in the Process and come from
		// extensions
		if (getNumberOfSubprocesses() != 1) {
			String errorString = String.format("The single process pushdown operator: %s does not contain 1 subprocess, but %s.", getName(),
					 getNumberOfSubprocesses());
			LogService.getRoot().log(Level.SEVERE, errorString);
			throw new OperatorException(errorString);
		}
		List<Operator> innerOps = getSubprocess(0).getAllInnerOperators();
		// Only enabled operators count; an operator whose description has no provider adds
		// nothing, and each provider brings its dependency chain along.
		for (Operator op : innerOps) {
			if (op.isEnabled()) {
				OperatorDescription[] ds = OperatorService.getOperatorDescriptions(op.getClass());
				for (OperatorDescription d : ds) {
					Plugin plugin = d.getProvider();
					if (plugin != null) {
						pluginsToShip.addAll(pluginWithDependencies(plugin));
					}
				}
			}
		}
		// Add the extensions that provide the classes of the input objects
		for (InputPort inputPort : getInputPorts().getAllPorts()) {
			IOObject ioObject = inputPort.getAnyDataOrNull();
			if (ioObject != null) {
				ClassLoader classLoader = ioObject.getClass().getClassLoader();
				if (classLoader != null && classLoader instanceof PluginClassLoader) {
					String pluginKey = ((PluginClassLoader) classLoader).getPluginKey();
					if (pluginKey != null) {
						Plugin plugin = Plugin.getPluginByExtensionId(pluginKey);
						if (plugin != null) {
							pluginsToShip.addAll(pluginWithDependencies(plugin));
						}
					}
				}
			}
		}

		// The HashSet of plugins removes duplicates reached through several operators; blacklisted
		// ids are neither uploaded nor listed.
		Set<String> extBlacklist = new HashSet<>(Arrays.asList(EXTENSION_ID_BLACKLIST));

		//Upload the extensions to the cluster
		HdfsUploadService uploadService = new HdfsUploadService(getMapReduceHDFSHandler());
		for (Plugin plugin : pluginsToShip) {
			String extensionId = plugin.getExtensionId();
			if (!extBlacklist.contains(extensionId)) {
				copyExtension(getMapReduceHDFSHandler().getConnectionEntry().getHdfsSharedDir(), plugin, uploadService, this);
				// Only the bare archive file name is returned; submitSparkJob adds the directory
				// prefix.
				extensionFileNames.add(new File(plugin.getArchive().getName()).getName());
			}
		}
		return extensionFileNames;
	}

	/**
	 * Uploads the archive of an extension into the shared directory, unless it is there already, and
	 * returns its path there.
	 */
	public static <O extends Operator & KillableOperation> String copyExtension(String location, Plugin plugin, HdfsUploadService uploadService,
			O operator)
			throws OperatorException {
		// The upload is skipped when checkHdfsFile with the default options accepts the remote
		// file; an upload failure becomes user error 1013 naming the target location.
		File originalPluginFile = new File(plugin.getArchive().getName());
		String originalPluginFileName = originalPluginFile.getName();
		HdfsUploadService.HdfsFileCheckOption[] checkOptions = HdfsUploadService.defaultCheckOptions();

		if (!uploadService.checkHdfsFile("dummy", location, originalPluginFileName, checkOptions)) {
			try {
				LogService.getRoot().info(String.format("Uploading %s...", originalPluginFile));
				uploadService.upload(
						originalPluginFile.getAbsolutePath(),
						new HdfsUploadService.UploadConfiguration(location, originalPluginFileName)
								.withOperation(operator)
								.withProgressLogger(LogService.getRoot())
								.withPublicPermissions());
			} catch (IOException e) {
				LogService.getRoot().warning(e.getMessage());
				throw new UserError(operator, 1013, location);
			}
		} else {
			LogService.getRoot().info(String.format("Remote %s exists.", originalPluginFileName));
		}
		// Returns the same remote path whether or not an upload happened.
		return location + "/" + originalPluginFileName;
	}

	// get plugin with its dependencies
	private Collection<Plugin> pluginWithDependencies(Plugin plugin) {
		// Depth-first collection: the result contains the plugin itself and, recursively, every
		// dependency that can be found; dependencies that cannot be found are logged and skipped.
		Set<Plugin> plugins = new HashSet<>();
		plugins.add(plugin);
		for (Dependency dep : plugin.getPluginDependencies()) {
			Plugin depPlugin = Plugin.getPluginByExtensionId(dep.getPluginExtensionId());
			if (depPlugin != null) {
				plugins.addAll(pluginWithDependencies(depPlugin));
			} else {
				LogService.getRoot().warning(String.format("Can't find dependency of the plugin '%s' by plugin extensions id: %s", plugin.getName(),
						dep.getPluginExtensionId()));
			}
		}
		return plugins;
	}

	private ProcessRootOperator replaceWithProcessRootOperator() throws OperatorException {
		// Inner operators are cloned into a fresh ProcessRootOperator. Links between clones are
		// replayed by port name, and links that cross the subprocess boundary are replayed by the
		// index of the inner source or sink they used.
		List<OperatorConnection> incomingConnections = new ArrayList<>();
		List<OperatorConnection> outgoingConnections = new ArrayList<>();

		Map<String, OperatorPair> operatorNameMap = new HashMap<>();

		//Create new Process Root Operator and subprocess, and create the same input-outputs
		ProcessRootOperator rootOp = null;
		try {
			rootOp = OperatorService.createOperator(ProcessRootOperator.class);
			// create one input port for each inner source of this operator
			for (int i = 1; i <= getSubprocess(0).getInnerSources().getNumberOfPorts(); i++) {
				rootOp.getSubprocess(0).getInnerSources().createPort("in " + i);
			}
			// create one output port for each inner sink of this operator
			for (int i = 1; i <= getSubprocess(0).getInnerSinks().getNumberOfPorts(); i++) {
				rootOp.getSubprocess(0).getInnerSinks().createPort("out " + i);
			}
		} catch (OperatorCreationException e) {
			throw new OperatorException("Could not create the Process XML!", e);
		}

		for (Operator op : getImmediateChildren()) {
			Operator clonedInnerOperator = op.cloneOperator("", false);
			rootOp.getSubprocess(0).addOperator(clonedInnerOperator);
			// Keyed by operator name, which is what the lookups below use to find a clone from an
			// original.
			operatorNameMap.put(op.getName(), new OperatorPair(op, clonedInnerOperator));
		}

		for (Map.Entry<String, OperatorPair> entry : operatorNameMap.entrySet()) {

			Operator op = entry.getValue().original;

			//Find incoming connections that refer to an unknown operator
			for (InputPort in : op.getInputPorts().getAllPorts()) {
				// A source owned by no mapped operator means the link comes from this operator's
				// inner sources; its index there picks the matching root port.
				if (in.isConnected() && !operatorNameMap.keySet().contains(in.getSource().getPorts().getOwner().getOperator().getName())) {
					OperatorConnection conn = new OperatorConnection(in.getSource(), in);
					//set the corresponding port number in order to put it to the same port in the new RootOperator subprocess
					conn.setCorrespondingPortNumber(getSubprocess(0).getInnerSources().getAllPorts().indexOf(in.getSource()));
					incomingConnections.add(conn);
				}
			}

			//Find outgoing connections that refer to an unknown operator
			for (OutputPort out : op.getOutputPorts().getAllPorts()) {
				// Likewise, an outgoing link to an unmapped owner goes to one of this operator's
				// inner sinks.
				if (out.isConnected() && !operatorNameMap.keySet().contains(out.getDestination().getPorts().getOwner().getOperator().getName())) {
					OperatorConnection conn = new OperatorConnection(out, out.getDestination());
					conn.setCorrespondingPortNumber(getSubprocess(0).getInnerSinks().getAllPorts().indexOf(out.getDestination()));
					outgoingConnections.add(conn);
				}
			}
		}

		//Reconnect the ports of the operators
		for (Map.Entry<String, OperatorPair> opEntry : operatorNameMap.entrySet()) {
			Operator op = opEntry.getValue().original;
			Operator clonedInnerOperator = opEntry.getValue().cloned;
			for (OutputPort out : op.getOutputPorts().getAllPorts()) {
				OutputPort clonedOut = (OutputPort) clonedInnerOperator.getOutputPorts().getPortByName(out.getName());
				// Only links between two mapped operators are replayed here; boundary links are
				// handled in the next two loops.
				if (out.isConnected()) {
					InputPort in = out.getDestination();
					Operator originalDestination = in.getPorts().getOwner().getOperator();
					OperatorPair opPair = operatorNameMap.get(originalDestination.getName());
					if (opPair != null) {
						Operator clonedDestination = opPair.cloned;
						InputPort clonedIn = (InputPort) clonedDestination.getInputPorts().getPortByName(in.getName());
						// connect from cloned to cloned
						clonedOut.connectTo(clonedIn);
					}
				}
			}
		}

		//Reconnect the input ports of the subprocess of the root operator
		for (OperatorConnection inConnection : incomingConnections) {
			OutputPort correspondingInnerPort = (OutputPort) rootOp.getSubprocess(0).getInnerSources()
					.getPortByIndex(inConnection.getCorrespondingPortNumber());
			OperatorPair pair = operatorNameMap.get(inConnection.getDestinationOperator().getName()); //the destination is present in the map for sure
			Operator currentCloned = pair.cloned;
			if (currentCloned == null) {
				throw new OperatorException("Could not create the Process XML!");
			}
			InputPort destination = (InputPort) currentCloned.getInputPorts().getPortByName(inConnection.getDestinationPortName());
			correspondingInnerPort.connectTo(destination);
		}

		//Reconnect the output ports of the subprocess of the root operator
		for (OperatorConnection outConnection : outgoingConnections) {
			OperatorPair pair = operatorNameMap.get(outConnection.getSourceOperator().getName());
			Operator currentCloned = pair.cloned;
			if (currentCloned == null) {
				throw new OperatorException("Could not create the Process XML!");
			}
			OutputPort source = (OutputPort) currentCloned.getOutputPorts().getPortByName(outConnection.getSourcePortName());
			source.connectTo((InputPort) rootOp.getSubprocess(0).getInnerSinks().getPortByIndex(outConnection.getCorrespondingPortNumber()));
		}

		// keep the direct connections from inner sources to inner sinks, so that
		// the root operator produces the same number of results as the original
		if (!deliverIfPossible()) {
			int i = 0;
			for (OutputPort port : getSubprocess(0).getInnerSources().getAllPorts()) {
				if (port.isConnected()) {
					if (getSubprocess(0).getInnerSinks().containsPort(port.getDestination())) {
						OutputPort rootOpOutPort = (OutputPort) rootOp.getSubprocess(0).getInnerSources().getPortByIndex(i);
						int j = getSubprocess(0).getInnerSinks().getAllPorts().indexOf(port.getDestination());
						InputPort rootOpInPort = (InputPort) rootOp.getSubprocess(0).getInnerSinks().getPortByIndex(j);
						rootOpOutPort.connectTo(rootOpInPort);
					}
				}
				i++;
			}
		}

		// within the new ProcessRootOperator rename the ports in order to have an easier reference
		try {
			// Sinks become "result n" and sources "input n": for example "out 1" becomes "result
			// 1" and "in 2" becomes "input 2"; a name that already starts with "result", or
			// contains "input", becomes "dummy".
			for (InputPort in : rootOp.getSubprocess(0).getInnerSinks().getAllPorts()) {
				String name = in.getName();
				String newName;
				if (name.startsWith("result")) {
					newName = "dummy";
				} else {
					newName = name.replace("out", "result"); //e.g. out 1 => result 1
				}
				// The name field is private in AbstractPort and has no setter, so it is changed
				// through reflection; any reflection failure aborts the XML creation.
				Field f = AbstractPort.class.getDeclaredField("name");
				f.setAccessible(true);
				f.set(in, newName);
			}

			for (OutputPort out : rootOp.getSubprocess(0).getInnerSources().getAllPorts()) {
				String name = out.getName();
				String newName;
				if (name.contains("input")) { //output from the perspective of the subprocess
					newName = "dummy";
				} else {
					newName = name.replace("in", "input"); //e.g. in 1 => input 1
				}
				Field f = AbstractPort.class.getDeclaredField("name");
				f.setAccessible(true);
				f.set(out, newName);
			}
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			throw new OperatorException("Could not create the process XML!", e);
		}

		return rootOp;
	}

	private void addMetaDataToPoto(HadoopExampleSet sampleHes) throws OperatorException {
		Map<String, String> columnTypes;
		try {
			// Column names come from the written Hive table; each must resolve to an attribute
			// role in the sample, or the run stops.
			columnTypes = getHiveHandler().getColumnTypes(HadoopExampleSet.getTableName(sampleHes));
		} catch (HiveTableException e1) {
			throw new OperatorException(String.format("Can't get Hive table metadata: %s", e1));
		}
		Integer[] ontologyTypes = new Integer[columnTypes.size()];
		String[] roles = new String[columnTypes.size()];
		String[] names = new String[columnTypes.size()];
		String[] positiveValues = new String[columnTypes.size()];
		String[] negativeValues = new String[columnTypes.size()];
		int i = 0;
		// All five arrays are indexed in the iteration order of columnTypes, so entry i in each
		// array describes the same column.
		for (String colName : columnTypes.keySet()) {
			AttributeRole role = sampleHes.getAttributes().getRole(colName);
			if (role == null) {
				throw new OperatorException(String.format("The Hive attribute %s is missing in the ExampleSet!", colName));
			}
			roles[i] = role.getSpecialName();
			Attribute attribute = role.getAttribute();
			names[i] = attribute.getName();
			int valueType;
			// Date-time attributes are sent as NOMINAL; positive and negative strings are filled
			// only for BINOMINAL columns and stay null for the others.
			if (attribute.isDateTime()) {
				valueType = Ontology.NOMINAL;
			} else {
				valueType = attribute.getValueType();
			}
			ontologyTypes[i] = valueType;

			if (valueType == Ontology.BINOMINAL) {
				positiveValues[i] = role.getAttribute().getMapping().getPositiveString();
				negativeValues[i] = role.getAttribute().getMapping().getNegativeString();
			}

			i++;
		}

		pushdownParams.setParameter(ProcessPushdownParameter.INPUT_DIR, sampleHes.getSparkInputPathSpecification());
		pushdownParams.setParameter(ProcessPushdownParameter.ATTRIBUTE_ROLES, roles);
		pushdownParams.setParameter(ProcessPushdownParameter.ATTRIBUTE_NAMES, names);
		pushdownParams.setParameter(ProcessPushdownParameter.ONTOLOGY_TYPES, ontologyTypes);
		pushdownParams.setParameter(ProcessPushdownParameter.POSITIVE_VALUES, positiveValues);
		pushdownParams.setParameter(ProcessPushdownParameter.NEGATIVE_VALUES, negativeValues);
	}

	private HadoopExampleSet getSampleHes(final HadoopExampleSet hes) throws OperatorException {
		// A temporary view over the sample query replaces the input; buildSampleQuery also fills
		// the statistics map.
		String inputViewName = getTempTableName();
		logNote("Retrieving data sample...");

		EnumMap<HiveSample.SampleStatistics, Long> statistics = new EnumMap<>(HiveSample.SampleStatistics.class);
		final String query = HiveSample.buildSampleQuery(this, hes, statistics);
		final String script = String.format("CREATE VIEW ? AS %s", query);
		// The view name is passed alongside the script with its ? placeholder.
		getHiveHandler().runFastScript(hes.getUdfDependencies(), false, script, inputViewName);
		HadoopExampleSet sampleHes;
		try {
			// The view is wrapped with the original attributes and annotations, so the sample
			// keeps the input's roles.
			sampleHes = HadoopExampleSetFactory.getHiveTable(getHiveHandler(), inputViewName, hes.getAttributes(), hes.getAnnotations(), false, null,
					null);
		} catch (HiveTableException e) {
			throw new OperatorException("Input sampling failed.", e);
		}
		// The full row count from the sampling statistics goes to the job.
		pushdownParams.setParameter(ProcessPushdownParameter.INPUT_STATISTICS_COUNT_ALL, statistics.get(HiveSample.SampleStatistics.CountAll));
		return sampleHes;
	}

	public PushdownOperator(final OperatorDescription description, String... subprocessNames) {
		super(description, subprocessNames);

		// Both extenders are created in field initializers and must be started before their
		// pass-through rules are added below.
		inputExtender.start();
		outputExtender.start();

		exampleSetInput.addPrecondition(new SimplePrecondition(exampleSetInput, new MetaData(ExampleSet.class)) {

			@Override
			protected boolean isMandatory() {
				return false; // in case first input is also delivered on an arbitrary input port
			}
		});
		exampleSetInnerSink.addPrecondition(new SimplePrecondition(exampleSetInnerSink, new MetaData(ExampleSet.class)) {

			@Override
			protected boolean isMandatory() {
				return false; // in case first output gets a result from an internal path
			}
		});

		// Rule order follows the data: the first input and further inputs flow into the
		// subprocess, the subprocess transforms them, and only then are the outputs and the output
		// ExampleSet rule applied.
		getTransformer().addRule(new HivePassThroughRule(exampleSetInput, exampleSetInnerSource, false, true));
		getTransformer().addRule(inputExtender.makePassThroughRule());
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(outputExtender.makePassThroughRule());
		getTransformer().addRule(createOutputExampleSetRule());

	}

	protected abstract MDTransformationRule createOutputExampleSetRule();

	/**
	 * Read operators, which are not allowed in the pushdown processes.
	 *
	 * @return blacklisted operator keys, or {@code null} if no blacklist is available
	 */
	public static Collection<String> getOperatorBlacklist() {
		// Double-checked locking: the flag is set even when loading fails, so a missing or broken
		// resource is not retried and null is returned from then on.
		if (!blacklistCached) {
			synchronized (blacklistLock) {
				if (!blacklistCached) {
					try (InputStream inputStream = PushdownOperator.class.getClassLoader().getResourceAsStream(BLACKLIST_PATH)) {
						if (inputStream != null) {
							try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
								String[] blacklistArray = new Gson().fromJson(inputStreamReader, String[].class);
								blacklist = new HashSet<>(Arrays.asList(blacklistArray));
							}
						}
					} catch (IOException e) {
						//blacklist is not used, if it is not specified
					}
				}
				blacklistCached = true;
			}
		}

		return blacklist;
	}

	/**
	 * Read operators, which are allowed, but not recommended to use in pushdown processes.
	 *
	 * @return whitelisted operator keys, or {@code null} if no whitelist is available
	 */
	public static Collection<String> getOperatorWhitelist() {
		// Same lazy, once-only loading as the blacklist, for the whitelist resource.
		if (!whitelistCached) {
			synchronized (whitelistLock) {
				if (!whitelistCached) {
					try (InputStream inputStream = PushdownOperator.class.getClassLoader().getResourceAsStream(WHITELIST_PATH)) {
						if (inputStream != null) {
							try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
								String[] whitelistArray = new Gson().fromJson(inputStreamReader, String[].class);
								whitelist = new HashSet<>(Arrays.asList(whitelistArray));
							}
						}
					} catch (IOException e) {
						//whitelist is not used, if it is not specified
					}
				}
				whitelistCached = true;
			}
		}

		return whitelist;
	}

	/** this is a place to define Operators that are disabled in PushdownOperators */
	public static boolean isLicensedOperator(Operator operator) {
		return false;
	}

	/**
	 * Walks this operator and everything nested in it. The checks run in order: skip self and
	 * disabled operators, then licensed, then blacklisted extension or dependency, then
	 * blacklisted key, then the whitelist, then parameters. Each of the earlier checks returns
	 * after its first hit.
	 */
	private List<ProblemOperator> getProblematicOperators() {
		List<ProblemOperator> problematicOperators = new ArrayList<>();
		Collection<String> operatorBlacklist = getOperatorBlacklist();
		Collection<String> operatorWhitelist = null; // the whitelist is not used
		Visitor<Operator> checkForProblematicOperatorsVisitor = new Visitor<Operator>() {

			// True when the plugin for the id, or any plugin it depends on, has an id in the given
			// collection.
			private boolean extensionOrDependencyInList(String extensionId, Collection<String> operatorBlacklist) {
				Collection<Plugin> pluginAndDeps = pluginWithDependencies(Plugin.getPluginByExtensionId(extensionId));
				for (Plugin p : pluginAndDeps) {
					if (operatorBlacklist.contains(p.getExtensionId())) {
						return true;
					}
				}
				return false;
			}

			@SuppressWarnings("unused")
			private boolean extensionAndDependenciesInList(String extensionId, Collection<String> operatorBlacklist) {
				Collection<Plugin> pluginAndDeps = pluginWithDependencies(Plugin.getPluginByExtensionId(extensionId));
				for (Plugin p : pluginAndDeps) {
					if (!operatorBlacklist.contains(p.getExtensionId())) {
						return false;
					}
				}
				return true;
			}

			@Override
			public void visit(Operator op) {
				if (op == PushdownOperator.this) {
					// we are not interested in current Pushdown Operator
					return;
				}
				if (!op.isEnabled()) {
					return;
				}
				if (PushdownOperator.isLicensedOperator(op)) {
					problematicOperators.add(new ProblemOperator(op, ProblemOperator.ProblemType.LICENSED));
					return;
				}
				// An operator with a provider comes from an extension; it is flagged when its
				// extension, or any of its dependencies, is on the fixed extension blacklist.
				boolean isExtensionOperator = op.getOperatorDescription().getProvider() != null;
				if (isExtensionOperator) {
					Collection<Plugin> pluginAndDeps = pluginWithDependencies(op.getOperatorDescription().getProvider());
					Set<String> extBlacklist = new HashSet<>(Arrays.asList(EXTENSION_ID_BLACKLIST));
					for (Plugin p : pluginAndDeps) {
						String extensionId = p.getExtensionId();
						if (extBlacklist.contains(extensionId)) {
							problematicOperators.add(new ProblemOperator(op, ProblemOperator.ProblemType.BLACKLISTED));
							return;
						}
					}
				}
				// check the operator key against the black- and whitelist
				if (operatorBlacklist != null && operatorBlacklist.contains(op.getOperatorDescription().getKey())) {
					problematicOperators.add(new ProblemOperator(op, ProblemOperator.ProblemType.BLACKLISTED));
					return;
				}
				if (operatorWhitelist != null && !operatorWhitelist.contains(op.getOperatorDescription().getKey())) {
					problematicOperators.add(new ProblemOperator(op, ProblemOperator.ProblemType.NOTWHITELISTED));
					return;
				}

				//Check for file access inside the inner operator
				Parameters parameters = op.getParameters();
				// File access is checked per parameter, so one operator may be reported once for
				// each visible file or directory parameter that is set.
				Set<String> parameterKeys = parameters.getKeys();
				for (String key : parameterKeys){
					ParameterType parameterType = parameters.getParameterType(key);
					if ((parameterType instanceof ParameterTypeFile) || (parameterType instanceof ParameterTypeDirectory)) {
						if (!parameterType.isHidden()){
							if (parameters.isSet(key)){
								problematicOperators.add(new ProblemOperator(op, ProblemOperator.ProblemType.FILE_ACCESS));
							}
						}
					}
					// Absolute repository locations are accepted only under the Samples
					// repository. For example, "//Samples/data/Iris" passes while "//Other/x" is
					// flagged; a relative location is not checked.
					if (parameterType instanceof ParameterTypeRepositoryLocation) {
						if (!parameterType.isHidden()){
							if (parameters.isSet(key)){
								String parameter = parameters.getParameterOrNull(key);
								if (parameter != null) {
									if (parameter.startsWith(REPOSITORY_PREFIX)) {
										if (!parameter.startsWith(REPOSITORY_PREFIX + SAMPLES_REPOSITORY_NAME)) {
											problematicOperators.add(new ProblemOperator(op, ProblemOperator.ProblemType.INVALID_REPOSITORY_USED));
										}
									}
								}
							}
						}
					}
				}
			}
		};
		walk(checkForProblematicOperatorsVisitor);
		return problematicOperators;
	}

	@Override
	public boolean producesOutput(Class<? extends IOObject> outputClass) {
		// Reports producing only classes that ObsavoOperator.isHadoopExampleSet accepts.
		return ObsavoOperator.isHadoopExampleSet(outputClass);
	}

	@Override
	protected void performAdditionalChecks() {
		// Design-time checks: the Spark version, the problem operators as setup errors, and, when
		// a Nest exists, the Java version and the manually installed UDF jars.
		super.performAdditionalChecks();
		SparkTools.checkSparkVersionDesignTime(this, SparkVersion.get30AndAbove());
		collectDesignTimeErrors();
		ObsavoNest nest = getObsavoNest();
		if (nest != null) {
			nest.checkMinimalJavaVersion(this);
			if (getHadoopContext() != null) {
				UDFHandler h = new UDFHandler(getHadoopContext());
				if (!h.checkManuallyInstalledJarVersions(null, false)) {
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), "pushdown_wrong_udf_jar"));
				}
			}
		}
		ConnectionOverrideProvider.addOverrideWarnings(this);
	}

	private void collectDesignTimeErrors() {
		// We save design time errors into operator warnings
		List<ProblemOperator> problemOperators = getProblematicOperators();

		// Blacklisted, licensed and invalid-repository problems become errors; non-whitelisted and
		// file-access problems become warnings.
		for (ProblemOperator problemOperator : problemOperators) {
			switch (problemOperator.getProblemType()) {
				case BLACKLISTED:
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, problemOperator.getOperator().getPortOwner(),
							"pushdown_contains_blacklisted_operator", getName(), problemOperator.getOperator().getName()));
					break;
				case NOTWHITELISTED:
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, problemOperator.getOperator().getPortOwner(),
							"pushdown_contains_nonwhitelisted_operator", getName(), problemOperator.getOperator().getName()));
					break;
				case LICENSED:
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, problemOperator.getOperator().getPortOwner(),
							"pushdown_contains_licensed_operator", getName(), problemOperator.getOperator().getName()));
					break;
				case FILE_ACCESS:
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, problemOperator.getOperator().getPortOwner(),
							"pushdown_contains_file_access", getName(), problemOperator.getOperator().getName()));
					break;
				case INVALID_REPOSITORY_USED:
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, problemOperator.getOperator().getPortOwner(),
							"pushdown_contains_invalid_repository", getName(), problemOperator.getOperator().getName()));
					break;
				default:
					break;
			}
		}
	}

	private void assertProcessIsRunnable() throws OperatorException {
		// The same problem list as at design time; the first blacklisted, licensed or
		// invalid-repository entry in list order throws, and the other types only log warnings.
		SparkTools.checkSparkVersionRuntime(this, SparkVersion.get30AndAbove());
		// Exit or warn due to operator problems
		List<ProblemOperator> problemOperators = getProblematicOperators();

		for (ProblemOperator problemOperator : problemOperators) {
			switch (problemOperator.getProblemType()) {
				case BLACKLISTED:
					throw new UserError(problemOperator.getOperator(), "spark.pushdown.contains_blacklisted_operator", getName(), problemOperator
							.getOperator().getName());
				case NOTWHITELISTED:
					logWarning(String.format("'%s' contains an operator '%s' that might not work properly on a cluster", getName(), problemOperator.getOperator()
							.getName()));
					break;
				case LICENSED:
					throw new UserError(problemOperator.getOperator(), "spark.pushdown.contains_licensed_operator", getName(), problemOperator
							.getOperator().getName());
				case FILE_ACCESS:
					logWarning(String.format(
							"'%s' contains an operator '%s' with file access, make sure that the referred file is available on the nodes of the cluster.", getName(),
							problemOperator.getOperator().getName()));
					break;
				case INVALID_REPOSITORY_USED:
					throw new UserError(problemOperator.getOperator(), "spark.pushdown.contains_invalid_repository", getName(), problemOperator
						.getOperator().getName());
				default:
					break;
			}
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(getConnectionOverrideParameter(this));
		// The default repeats the fallback rule of getFileFormat, so an undefined value and the
		// displayed default agree.
		types.add(new ParameterTypeCategory("file_format",
				"The input ExampleSet will be materialized in the specified format. "
						+ "Materializing in Text format requires more storage but "
						+ "sometimes the level of parallelization (and thus, execution performance) is higher.",
				SparkTools.DATAFORMATS,
						// backward compatibility
				deliverIfPossible() && getCompatibilityLevel().isAtMost(VERSION_INCOMPATIBLE_MISSING_HANDLING) ?
						CommonParameter.FileFormat.PARQUET.ordinal() : CommonParameter.FileFormat.TEXTFILE.ordinal(),
				true));

		ParameterType type = new ParameterTypeBoolean(PARAMETER_SAMPLE_DATA, "Use a sample of the data. "
				+ "The sample can be absolute or probabilistic.", false, false);
		types.add(type);

		// The sampling parameters are shown only when sample_data is on.
		for (ParameterType pt : HiveSample.getSampleParameterTypes(this)) {
			pt.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SAMPLE_DATA, true, true));
			types.add(pt);
		}

		type = new ParameterTypeBoolean(PARAMETER_BOOTSTRAP, "Bootstrap (random sample with replacement) the data. "
				+ "The random sample can be absolute or probabilistic.", false, false);
		types.add(type);

		type = new ParameterTypeCategory(PARAMETER_BOOTSTRAP_MODE, "Determines how the amount of data is specified.",
				BootstrapingMode.getNames(), BootstrapingMode.getDefault().ordinal(), false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_BOOTSTRAP, true, true));
		type.setExpert(false);
		types.add(type);

		// Bootstrap size applies only in ABSOLUTE mode and probability only in RELATIVE mode, and
		// both only while bootstrapping is on.
		type = new ParameterTypeInt(PARAMETER_BOOTSTRAP_SIZE, "The estimated number of examples which should be random sampled. "
				+ "A random sampling probabilty for each example is calculated based on this value.", 1, Integer.MAX_VALUE, 1000000, false);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_BOOTSTRAP_MODE, BootstrapingMode.getNames(), true, new int[] { BootstrapingMode.ABSOLUTE
				.ordinal() }));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_BOOTSTRAP, true, true));
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeDouble(PARAMETER_BOOTSTRAP_PROBABILITY, "The random sampling probability for each example.", 0.0d, 1.0d, 0.05d);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_BOOTSTRAP_MODE, BootstrapingMode.getNames(), true, new int[] { BootstrapingMode.RELATIVE
				.ordinal() }));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_BOOTSTRAP, true, true));
		type.setExpert(false);
		types.add(type);

		types.addAll(getSpecificParameterTypes());
		types.add(new ParameterTypeBoolean(PARAMETER_MONITOR_EXECUTOR_GC,
				"Continuously monitor pushdown process and terminate the job if it seems that it will run out of memory.",
				true, true));
		type = new ParameterTypeInt(PARAMETER_LOG_LIMIT, "This parameter controls the maximum number of log entries collected from"
				+ " all partitions/executors. Without a proper limit, detailed logging may have a large overhead and can even"
				+ " lead to out of memory errors.",
				0, Integer.MAX_VALUE, 1000, true);
		types.add(type);

		// The choices offered are the preference keys known when the parameter types are built;
		// free text is accepted as well.
		String[] parameterNames = ParameterService.getParameterKeys().toArray(new String[0]);
		ParameterType pushdownConfs = new ParameterTypeList(PARAMETER_CONFLIST,
				"List of configuration parameters that will be set in the pushed down process, "
						+ "just as if they were set in the Preferences menu.",
				new ParameterTypeStringCategory("name",
						"The name of the configuration property",
						parameterNames),
				new ParameterTypeString("value",
						"The value of the configuration property"),
				true);

		types.add(pushdownConfs);

		// Random generator parameters are shown only with bootstrapping on, but
		// setupCommonPotoParams draws a seed from the generator on every run.
		for (ParameterType parameterType : RandomGenerator.getRandomGeneratorParameters(this)) {
			parameterType.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_BOOTSTRAP, true, true));
			types.add(parameterType);
		}
		return types;
	}

	/**
	 * This method returns the list of parameters which are specific for the algorithm implemented by the pushdown operator.
	 *
	 * @return list of {@link ParameterType}
	 */
	protected abstract List<ParameterType> getSpecificParameterTypes();

	/**
	 * True if the ExampleSet output of the pushdown process has to be delivered on the ExampleSet output port.
	 */
	protected abstract boolean isExaOutputConnected();

	/**
	 * This method should return true, if a non-processed input will be delivered on some ports in any case, so it is not necessary to materialize the input
	 * in order to deliver it for a possible memory based processing alternative.
	 *
	 * @return true if input should be transmitted without materializing it
	 */
	protected abstract boolean deliverIfPossible();

	/**
	 * Links an original inner operator to its clone, so replaceWithProcessRootOperator can replay
	 * the original's connections on the clones.
	 */
	protected static final class OperatorPair {

		public Operator original;
		public Operator cloned;

		OperatorPair(Operator ori, Operator clo) {
			this.original = ori;
			this.cloned = clo;
		}
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		return new OperatorVersion[] { VERSION_INCOMPATIBLE_MISSING_HANDLING };
	}
}
