/*
 * Runs a nested subprocess on the cluster once per HDFS file: the operator fills pushdown
 * parameters for a Spark LoopHdfs job, then turns the job's results and per-file errors into
 * outputs. The files come from the dedicated "files" input when the compatibility level is above
 * 10.5.0. At 10.5.0 or below they come from the first pair of the inherited input extender. The
 * remaining extender inputs are gathered into inputIoObjects by setupInOutPorts and serialized by
 * setupCommonPotoParams. All these methods write into state inherited from PushdownOperator, and a
 * quick fix moves older processes onto the new port by raising the compatibility level.
 */
package eu.obsavo.operator.meta;

import com.google.common.base.Strings;
import com.solrevex.MacroHandler;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.util.Belt;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.operator.ports.quickfix.AbstractQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.AboveOperatorVersionCondition;
import com.solrevex.parameter.conditions.BelowOrEqualOperatorVersionCondition;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;

import eu.obsavo.ObsavoTools;
import eu.obsavo.ObsavoVersion;
import eu.obsavo.SolreVexSubprocessInsideTheNest;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.SparkResourceAllocationPolicy;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.mapreducehdfs.ClusterResources;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.io.hdfs.HdfsInputStreamFileObject;
import eu.obsavo.io.hdfs.ParametrizedFileObjectCollection;
import eu.obsavo.operator.parameter.HandleErrorParameter;
import eu.obsavo.operator.ports.ObsavoPortPairExtender;
import eu.obsavo.spark.HandleErrorType;
import eu.obsavo.spark.LogRetrievalType;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.transfer.BlobTO;
import eu.obsavo.transfer.ProcessOutputTO;
import eu.obsavo.transfer.parameter.ProcessPushdownParameter;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

@SolreVexSubprocessInsideTheNest
public class LoopHdfsOperator extends PushdownOperator {

    /**
     * Parameter keys. The two cluster-resource pairs are alternatives: the compatibility level,
     * compared with MultiNodePushdown.VERSION_OLD_MEMORY_PARAM_NAMES, decides which key of each
     * pair is shown in getParameterTypes and read in prepareSparkJobSubmission.
     */
    public static final String PARAMETER_SET_MACRO = "set_partition_macro";
    public static final String PARAMETER_MACRO_NAME = "macro_name";
    public static final String PARAMETER_CLUSTER_RESOURCES_LIMIT = "cluster_resources_limit_%";
    public static final String PARAMETER_CLUSTER_RESOURCES = "cluster_resources_%";
    public static final String PARAMETER_CLUSTER_MAX_NODE_MEMORY_PERCENTAGE = "max_node_memory_%";
    public static final String PARAMETER_CLUSTER_EXECUTOR_MEMORY_PERCENTAGE = "executor_memory_%";
    /**
     * Reads of this key go through the getParameter override, which hands back an enum constant
     * name instead of the stored text.
     */
    public static final String PARAMETER_HANDLE_ERROR = "handle_error";

    /**
     * Its ordinal is used as the default index into HANDLE_ERROR_TYPES, so that list has to keep
     * the enum's order for the default to mean fast fail.
     */
    private static final HandleErrorType DEFAULT_HANDLE_ERROR_TYPE = HandleErrorType.FAST_FAIL;
    private static final String[] HANDLE_ERROR_TYPES = HandleErrorType.getHandleErrorList();

    /**
     * Delivers a two-column table with one row per failed file, but only when something is
     * connected to it.
     */
    private final OutputPort partitionErrorOutput = createOutputPort("errors");

    /**
     * Column names shared by the design-time meta data rule in the constructor and by toIOTable at
     * run time, which keeps both schemas identical.
     */
    private static final String ATTRIBUTE_NAME_PARTITION_ID = "file";
    private static final String ATTRIBUTE_NAME_PARTITION_ERROR = "error";

    // Used for compatibility levels above 10.5.0
    protected final InputPort partitioningInput = getInputPorts().createPort("files", true);

    /**
     * Inner source that the rewiring quick fix connects the former file consumer to; the
     * constructor gives it FileObject meta data.
     */
    protected final OutputPort fileInnerSource = getSubprocess(0).getInnerSources().createPort("file");

    public LoopHdfsOperator(OperatorDescription description) {
        super(description, "Loop HDFS");
        //allow variable number of in/outputs
        super.getInputPorts().removePort(exampleSetInput);
        super.getOutputPorts().removePort(exampleSetOutput);
        super.getSubprocess(0).getInnerSources().removePort(exampleSetInnerSource);
        super.getSubprocess(0).getInnerSinks().removePort(exampleSetInnerSink);
        ioInExaOutConnected = false;
        firstHesConn = null;

        // Meta data for ports this class adds: the inner file source announces a FileObject, and
        // the errors port announces the file/error table built below.
        getTransformer().addRule(new GenerateNewMDRule(fileInnerSource, FileObject.class));
        getTransformer().addRule(new GenerateNewMDRule(partitionErrorOutput, IOTable.class) {
            @Override
            public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
                // Two text columns with no further column meta data, matching the table that
                // toIOTable builds from the partition error map.
                return new TableMetaDataBuilder(new TableMetaData())
                        .add(ATTRIBUTE_NAME_PARTITION_ID, ColumnType.TEXT, null)
                        .add(ATTRIBUTE_NAME_PARTITION_ERROR, ColumnType.TEXT, null)
                        .build();
            }
        });
    }

    @Override
    protected void performAdditionalChecks() {
        super.performAdditionalChecks();
        if (isRewiringApplicable()) {
            addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING,
                    getPortOwner(),
                    Collections.singletonList(new AbstractQuickFix(5, false, "rewire_partitioning_input") {
                        @Override
                        public void apply() {
                            // Checked again because the process may have changed between the
                            // warning being raised and the fix being applied.
                            if (isRewiringApplicable()) {
                                // The upstream port feeding the legacy first pair is moved to
                                // partitioningInput. The subprocess operator consuming that pair's
                                // inner source is moved to fileInnerSource.
                                PortPairExtender.PortPair oldFilesPortPair = inputExtender.getManagedPairs().get(0);

                                OutputPort filesSource = oldFilesPortPair.getInputPort().getOpposite();
                                filesSource.disconnect();
                                filesSource.connectTo(partitioningInput);

                                InputPort filesTarget = oldFilesPortPair.getOutputPort().getOpposite();
                                filesTarget.disconnect();
                                filesTarget.connectTo(fileInnerSource);

                                // Raising the level to the installed version makes
                                // isPartitioningInputOperatorVersion true, because
                                // isRewiringApplicable already required that version to be above
                                // 10.5.0. The warning then stops, and getPartitionInput reads the
                                // new port.
                                setCompatibilityLevel(new OperatorVersion(ObsavoVersion.getObsavoVersion()));
                            }
                        }
                    }), "rewire_partitioning_input"
            ));
        }
    }

    /**
     * Offer the rewiring only when all four hold: this Obsavo is newer than 10.5.0, the operator
     * still runs at compatibility 10.5.0 or below, the "files" port is free, and the legacy first
     * extender input is wired.
     */
    private boolean isRewiringApplicable() {
        return isPartitioningInputObsavoVersion()
                && !isPartitioningInputOperatorVersion()
                && !partitioningInput.isConnected()
                && inputExtender.getManagedPairs().get(0).getInputPort().isConnected();
    }

    /**
     * Output meta data is generated by the output ports, so this rule does nothing.
     */
    @Override
    protected MDTransformationRule createOutputExampleSetRule() {
        return new MDTransformationRule() {
            @Override
            public void transformMD() {
                // generates MD from out ports
            }
        };
    }

    @Override
    public void prepareSparkJobSubmission(HadoopExampleSet inputHes) throws OperatorException, UndefinedParameterError {
        // The execution method and allocation policy are set on every call. The parameter map is
        // reset, so values from an earlier run do not leak.
        sparkExecutionMethod = SparkOperation.LoopHdfs;
        // FIXME handle other policies and its specific params
        sparkResourceAllocationPolicy = SparkResourceAllocationPolicy.STATIC_HEURISTIC_MULTI_NODE_PUSHDOWN;
        sparkResourceAllocationPolicyParams = new HashMap<>();
        // For any connection policy other than STATIC_HEURISTIC the method stops here, leaving the
        // heuristic parameter map empty.
        if (getObsavoNest().getCurrentConnection().getSparkResourceAllocationPolicy() != SparkResourceAllocationPolicy.STATIC_HEURISTIC) {
            return;
        }
        // parameters for static heuristic
        // do not use input exa set row count, file sizes matter more
        int partitions = 0;
        double avgPerMaxPartitionRatio = 0;
        // since the input is not a real parameter only avgPerMaxPartitionRatio it can be emulated by a bootstrap sample attribute
        boolean bootstrap = getParameterAsBoolean("bootstrap_data");
        ClusterResources rcr;
        try {
            // A failed cluster report becomes an OperatorException, so submission stops before any
            // parameters are sent.
            rcr = getMapReduceHDFSHandler().getClusterResources();
        } catch (IOException e) {
            throw new OperatorException("Error during getting cluster report: ", e);
        }
        sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_parm_cluster_report", rcr);
        sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_parm_input_paritions", partitions);
        sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_parm_input_avg_per_max_parition_ratio", bootstrap ? 1d : avgPerMaxPartitionRatio);
        // At or below VERSION_OLD_MEMORY_PARAM_NAMES the old "_limit_%" and "max_node_memory_%"
        // keys are read, otherwise the newer ones. This mirrors the dependency conditions in
        // getParameterTypes, so the key read is always the one the user could see.
        sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_cluster_resources_limit", (int) (getCompatibilityLevel().isAtMost(MultiNodePushdown.VERSION_OLD_MEMORY_PARAM_NAMES) ? getParameterAsInt(PARAMETER_CLUSTER_RESOURCES_LIMIT) : getParameterAsInt(PARAMETER_CLUSTER_RESOURCES)));
        sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_max_node_memory_percentage", (int) (getCompatibilityLevel().isAtMost(MultiNodePushdown.VERSION_OLD_MEMORY_PARAM_NAMES) ? getParameterAsInt(PARAMETER_CLUSTER_MAX_NODE_MEMORY_PERCENTAGE) : getParameterAsInt(PARAMETER_CLUSTER_EXECUTOR_MEMORY_PERCENTAGE)));
        // Parallelization is sent as the fixed value 4.
        sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_parm_parallelization", 4); // FIXME add parallelization
        sparkResourceAllocationPolicyParams.put("static_heuristic_single_node_pushdown_parm_driver_memory", getParameterAsInt("driver_memory_(MB)"));
    }

    @Override
    protected void setupCommonPotoParams(TempHDFSDirectory outputDirectory, TempHDFSDirectory tempDirectory, TempHDFSDirectory potoDirectory, String processXML, List<String> extensionFileNames) throws UndefinedParameterError {
        // Sends the operator's compatibility level, not the installed product version.
        pushdownParams.setParameter(ProcessPushdownParameter.OBSAVO_VERSION, getCompatibilityLevel().toString());
        pushdownParams.setParameter(ProcessPushdownParameter.PROCESS_XML, new BlobTO(processXML));
        // number_of_partitions is optional. When it is unset nothing is sent, which leaves the
        // choice to the remote side as the parameter description states.
        if (getParameter("number_of_partitions") != null) {
            pushdownParams.setParameter(ProcessPushdownParameter.NUMBER_OF_PARTITIONS, getParameterAsInt("number_of_partitions"));
        }
        // Contains whatever setupInOutPorts collected, so extra inputs only travel with the job if
        // that method ran first.
        pushdownParams.setParameter(ProcessPushdownParameter.IOOBJECTS, new BlobTO(inputIoObjects));
        pushdownParams.setParameter(ProcessPushdownParameter.OUTPUT_DIRS, new String[]{ outputDirectory.getFullPath() });
        pushdownParams.setParameter(ProcessPushdownParameter.TEMP_DIR, tempDirectory.getFullPath());
        pushdownParams.setParameter(ProcessPushdownParameter.POTO_DIR, potoDirectory.getFullPath());
        pushdownParams.setParameter(ProcessPushdownParameter.MONITOR_EXECUTOR_GC, getParameterAsBoolean("use_memory_monitor"));
        // The GC look-back and threshold start from defaults (the threshold from 0.98). They take
        // the connection entry's values when a handler and entry are present. Math.toIntExact
        // throws ArithmeticException if the look-back's seconds exceed the int range.
        Duration sparkGCMonitorLookBack = ObsavoConnectionEntry.DEFAULT_SPARK_GC_MONITOR_LOOKBACK;
        if (getMapReduceHDFSHandler() != null && getMapReduceHDFSHandler().getConnectionEntry() != null) {
            sparkGCMonitorLookBack = getMapReduceHDFSHandler().getConnectionEntry().getSparkGCMonitorLookback();
        }
        pushdownParams.setParameter(ProcessPushdownParameter.GCMONITOR_LOOKBACK_SECONDS, Math.toIntExact(sparkGCMonitorLookBack.getSeconds()));
        double sparkGCMonitorThershold = 0.98;
        if (getMapReduceHDFSHandler() != null && getMapReduceHDFSHandler().getConnectionEntry() != null) {
            sparkGCMonitorThershold = getMapReduceHDFSHandler().getConnectionEntry().getSparkGCThreshold();
        }
        pushdownParams.setParameter(ProcessPushdownParameter.GCMONITOR_GCTRESHOLD, sparkGCMonitorThershold);
        //setup propagated rm configuration
        Map<String, String> rmConfiguration = new HashMap<>();
        for (String paramKey : PROPAGATED_STUDIO_PARAMETERS) {
            String paramValue = ParameterService.getParameterValue(paramKey);
            if (paramValue != null) {
                rmConfiguration.put(paramKey, paramValue);
            }
        }
        // An undefined configuration_parameters list leaves only the propagated preference values.
        try {
            List<String[]> parameterList = getParameterList("configuration_parameters");
            for (String[] p : parameterList) {
                rmConfiguration.put(p[0], p[1]);
            }
        } catch (UndefinedParameterError e) {
            // do nothing
        }
        // The map is split into two parallel arrays filled in the same iteration, so index i in
        // the keys array pairs with index i in the values array, even though HashMap order is
        // unspecified.
        List<String> confListKeys = new ArrayList<>();
        List<String> confListVals = new ArrayList<>();
        for (Map.Entry<String, String> entry : rmConfiguration.entrySet()) {
            confListKeys.add(entry.getKey());
            confListVals.add(entry.getValue());
        }
        pushdownParams.setParameter(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_KEYS,
                confListKeys.toArray(String[]::new));
        pushdownParams.setParameter(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_VALUES,
                confListVals.toArray(String[]::new));

        // Every macro currently defined in the process is copied, in the same parallel-array form,
        // so the remote subprocess sees the same macro values.
        List<String> macroNames = new ArrayList<>();
        List<String> macroValues = new ArrayList<>();
        {
            MacroHandler mh = getProcess().getMacroHandler();
            Iterator<String> i = mh.getDefinedMacroNames();
            while (i.hasNext()) {
                String macroName = i.next();
                String macroValue = mh.getMacro(macroName);
                macroNames.add(macroName);
                macroValues.add(macroValue);
            }
        }

        pushdownParams.setParameter(ProcessPushdownParameter.MACRO_NAMES, macroNames.toArray(new String[0]));
        pushdownParams.setParameter(ProcessPushdownParameter.MACRO_VALUES, macroValues.toArray(new String[0]));

        pushdownParams.setParameter(ProcessPushdownParameter.EXTENSIONS_USED, extensionFileNames.toArray(new String[0]));
        pushdownParams.setParameter(ProcessPushdownParameter.LOG_LIMIT, (int) getParameterAsInt("log_limit"));
    }

    @Override
    protected List<ParameterType> getSpecificParameterTypes() {
        // All parameters are declared in the final getParameterTypes, so nothing is added here.
        return Collections.emptyList();
    }

    @Override
    public String getParameter(String key) throws UndefinedParameterError {
        // The stored text is parsed by HandleErrorType.fromString and returned as the constant's
        // name. setupSpecParams therefore sends an enum name rather than the display label.
        if (PARAMETER_HANDLE_ERROR.equals(key)) {
            return HandleErrorType.fromString(super.getParameter(key)).name();
        }
        return super.getParameter(key);
    }

    @Override
    public final List<ParameterType> getParameterTypes() {
        // Final, so subclasses cannot change this list; the inherited specific-parameter hook is
        // bypassed here.
        final List<ParameterType> types = new ArrayList<>();
        types.add(getConnectionOverrideParameter(this));
        // Optional, with a minimum of 2 and an upper bound of Integer.MAX_VALUE; hidden behind the
        // expert setting.
        ParameterType type = new ParameterTypeInt("number_of_partitions",
                "The desired number of partitions. If left empty, obsavo will calculate a value to maximize performance.", 2,
                Integer.MAX_VALUE, true);
        type.setExpert(true);
        types.add(type);
        type = new ParameterTypeBoolean("use_memory_monitor", "Continuously monitor pushdown process and terminate the job if it seems that it will run out of memory.", true, true);
        types.add(type);

        // The default is index 1 of LogRetrievalType.namesArray(). getLogRetrievalTypeParameter
        // feeds the stored text to valueOf, so the offered names must be enum constant names.
        type = new ParameterTypeCategory("retrieve_logs",
                "Controls which logs are fetched and displayed. Does not affect cluster side logging.",
                LogRetrievalType.namesArray(), 1, true);
        types.add(type);

        // A value from 0 upward, default 1000; setupCommonPotoParams forwards it as LOG_LIMIT.
        type = new ParameterTypeInt("log_limit",
                "This parameter controls the maximum number of log entries collected from all partitions/executors. Without a proper limit, detailed logging may have a large overhead and can even lead to out of memory errors.",
                0, Integer.MAX_VALUE, 1000, true);
        types.add(type);

        // Every known preference key is offered as a suggested name for the configuration list
        // rows.
        String[] parameterNames = ParameterService.getParameterKeys().toArray(new String[0]);
        ParameterType pushdownConfs = new ParameterTypeList("configuration_parameters",
                "List of configuration parameters that will be set in the pushed down process, just as if they were set in the Preferences menu.",
                new ParameterTypeStringCategory("name", "The name of the configuration property", parameterNames),
                new ParameterTypeString("value", "The value of the configuration property"), true);
        types.add(pushdownConfs);

        final ParameterType handleErrorType = new HandleErrorParameter(PARAMETER_HANDLE_ERROR,
                "Select the action to take when an error occurs. By default, the 'Fast fail' option will abort the execution if any error occurs.",
                HANDLE_ERROR_TYPES, DEFAULT_HANDLE_ERROR_TYPE.ordinal(), false);
        types.add(handleErrorType);

        type = new ParameterTypeBoolean(PARAMETER_SET_MACRO,
                "Selects if for each partition a macro with the current partition index is set.", false, true);
        types.add(type);
        // Default "partition". Only shown while set_partition_macro is true.
        type = new ParameterTypeString(PARAMETER_MACRO_NAME, "The name of the partition macro.", "partition", true);
        // register as dependency to boolean macro name parameter
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SET_MACRO, true, true));
        types.add(type);

        String clusterResourcesHelp = "The maximum cluster utilization that this operator may use.";
        // Both resource parameters accept 10 to 100 with default 70. The opposite version
        // conditions mean exactly one of them is visible for a given compatibility level.
        type = new ParameterTypeInt(PARAMETER_CLUSTER_RESOURCES_LIMIT,
                clusterResourcesHelp,
                10, 100, 70, true);
        type.registerDependencyCondition(new BelowOrEqualOperatorVersionCondition(this, MultiNodePushdown.VERSION_OLD_MEMORY_PARAM_NAMES));
        types.add(type);

        type = new ParameterTypeInt(PARAMETER_CLUSTER_RESOURCES,
                clusterResourcesHelp,
                10, 100, 70, true);
        type.registerDependencyCondition(new AboveOperatorVersionCondition(this, MultiNodePushdown.VERSION_OLD_MEMORY_PARAM_NAMES));
        types.add(type);

        // Minimum 512 MB, default 2048 MB; sent as the driver memory heuristic value.
        types.add(new ParameterTypeInt("driver_memory_(MB)", "Amount of memory to use for the driver process in MB.", 512,
                Integer.MAX_VALUE, 2048, true));

        String executorMemoryHelp = "Percentage of the memory of the largest node of the cluster that should be used "
                + "at least by each executor. Try increasing this parameter in case the process has memory issues "
                + "but please also note that higher setting may reduce the number of executors allocated on "
                + "heterogeneous clusters and so increase running time.";

        // Same pairing as the cluster-resource keys: 10 to 100, default 50, with one key visible
        // below or at the version threshold and the other above it.
        type = new ParameterTypeInt(PARAMETER_CLUSTER_MAX_NODE_MEMORY_PERCENTAGE,
                executorMemoryHelp,
                10, 100, 50, true);
        type.registerDependencyCondition(new BelowOrEqualOperatorVersionCondition(this, MultiNodePushdown.VERSION_OLD_MEMORY_PARAM_NAMES));
        types.add(type);

        type = new ParameterTypeInt(PARAMETER_CLUSTER_EXECUTOR_MEMORY_PERCENTAGE,
                executorMemoryHelp,
                10, 100, 50, true);
        type.registerDependencyCondition(new AboveOperatorVersionCondition(this, MultiNodePushdown.VERSION_OLD_MEMORY_PARAM_NAMES));
        types.add(type);

        return types;
    }

    private LogRetrievalType getLogRetrievalTypeParameter() {
        try {
            // valueOf throws IllegalArgumentException if the stored text is not a constant name. A
            // missing value is turned into an IllegalStateException.
            return LogRetrievalType.valueOf(getParameterAsString("retrieve_logs"));
        } catch (UndefinedParameterError shouldNotHappen) {
            throw new IllegalStateException("should not happen"); // this is a parameter that always exist
        }
    }

    @Override
    protected LogRetrievalType getLogRetrievalType() {
        return getLogRetrievalTypeParameter();
    }

    /**
     * Threshold for both the operator compatibility check and the installed-version check.
     */
    private static final VersionNumber VERSION_10_5_0 = new VersionNumber("10.5.0");

    private boolean isPartitioningInputOperatorVersion() {
        // Strictly above 10.5.0 means the dedicated "files" port is the file source. At 10.5.0
        // exactly, the legacy first extender pair still is.
        return getCompatibilityLevel().isAbove(OperatorVersion.asNewOperatorVersion(VERSION_10_5_0));
    }

    /**
     * Compares the installed Obsavo version rather than the operator compatibility level. It
     * decides whether the new port can be offered at all.
     */
    private boolean isPartitioningInputObsavoVersion() {
        return new VersionNumber(ObsavoVersion.getObsavoVersion()).isAbove(VERSION_10_5_0);
    }

    private IOObject getPartitionInput() {
        // Raw data of whichever port is the file source for this compatibility level. It may be
        // null when nothing was delivered.
        return isPartitioningInputOperatorVersion() ? partitioningInput.getRawData()
                : inputExtender.getManagedPairs().get(0).getInputPort().getRawData();
    }

    @Override
    protected void setupSpecParams() throws UserError {
        // Handle-error mode, partition macro settings and log retrieval mode are forwarded as
        // strings or booleans, unchanged apart from the handle-error normalization in
        // getParameter.
        pushdownParams.setParameter(ProcessPushdownParameter.HANDLE_ERROR,
                getParameterAsString(PARAMETER_HANDLE_ERROR));

        pushdownParams.setParameter(ProcessPushdownParameter.SET_PARTITION_MACRO,
                getParameterAsBoolean(PARAMETER_SET_MACRO));
        pushdownParams.setParameter(ProcessPushdownParameter.PARTITION_MACRO_NAME,
                getParameterAsString(PARAMETER_MACRO_NAME));
        pushdownParams.setParameter(ProcessPushdownParameter.LOG_RETRIVAL_TYPE,
                getParameterAsString("retrieve_logs"));
        // check if ioo for input loop path or explicit list
        IOObject ioo = getPartitionInput();
        if (ioo instanceof ParametrizedFileObjectCollection) {
            ParametrizedFileObjectCollection p = (ParametrizedFileObjectCollection) ioo;
            pushdownParams.setParameter(ProcessPushdownParameter.LOOP_HDFSPATH, p.getPath());
            pushdownParams.setParameter(ProcessPushdownParameter.LOOP_FILTER, p.getFilter());
            pushdownParams.setParameter(ProcessPushdownParameter.LOOP_FILTER_MODIFICATION_TIME_FROM, p.getFilterModificationTimeFrom());
            pushdownParams.setParameter(ProcessPushdownParameter.LOOP_RECURSIVE, p.isRecursive());
        } else {
            String[] files;
            if (ioo instanceof HdfsInputStreamFileObject) {
                files = new String[]{ ((HdfsInputStreamFileObject) ioo).getHdfsFileStatus().getHdfsPath() };
            } else if (isHdfsCollection(ioo)) {
                IOObjectCollection<HdfsInputStreamFileObject> source = (IOObjectCollection<HdfsInputStreamFileObject>) ioo;
                files = source.getObjects().stream().map(f -> f.getHdfsFileStatus().getHdfsPath()).toArray(String[]::new);
            } else {
                files = new String[]{};
            }
            pushdownParams.setParameter(ProcessPushdownParameter.INPUT_FILES, files);
        }

    }

    private static boolean isHdfsCollection(IOObject ioo) {
        // Only the collection's declared element class is checked, which is what makes the
        // unchecked cast in setupSpecParams hold for its elements.
        return ioo instanceof IOObjectCollection && HdfsInputStreamFileObject.class.isAssignableFrom(((IOObjectCollection) ioo).getElementClass(false));
    }

    /**
     * Output extender that wraps example set meta data into collection meta data and warns about large example sets.
     */
    @Override
    protected PortPairExtender createOutputExtender() {
        // Output extender whose meta data transform wraps example set meta data into collection
        // meta data, emitting a warning each time.
        return new ObsavoPortPairExtender("output", getSubprocess(0).getInnerSinks(), getOutputPorts(), false, true) {

            @Override
            protected MetaData transformMetaData(MetaData md) {
                MetaData transformed = super.transformMetaData(md);
                if (md instanceof ExampleSetMetaData) {
                    // log warning but don't destroy compatibility or generate new output
                    LoopHdfsOperator.this.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING,
                            LoopHdfsOperator.this.getPortOwner(),
                            "type_not_recommended", new Object[]{"large ExampleSet", "first output"}));
                    // The wrapped meta data is a clone, so the meta data returned by the parent
                    // transform is not shared with the collection.
                    return new CollectionMetaData(transformed.clone());
                }
                return transformed;
            }
        };
    }

    @Override
    protected HadoopExampleSet setupInOutPorts() throws OperatorException {
        List<PortPairExtender.PortPair> pairs = inputExtender.getManagedPairs();
        // In legacy mode the first pair carries the files and is skipped. For pairs [files, a, b],
        // only a and b are processed here.
        pairs = isPartitioningInputOperatorVersion() ? pairs : pairs.subList(1, pairs.size());
        for (PortPairExtender.PortPair inputPair : pairs) {
            IOObject input = inputPair.getInputPort().getAnyDataOrNull();
            // deliver other ioobjects to output if connected now
            if (input != null) {
                // Hive-backed example sets are materialized in memory using the nest's sample size
                // before being sent. A Hive failure aborts with an OperatorException.
                if (input instanceof HadoopExampleSet) {
                    LogService.getRoot().warning("HadoopExampleSet on the " + inputPair.getInputPort().getName() + " port is processed in the memory.");
                    HadoopExampleSet furtherInputHes = (HadoopExampleSet) input;
                    try {
                        ExampleTable met = furtherInputHes.getExampleTable(this, getHiveHandler(), getObsavoNest().getSampleSize(), false);
                        input = ObsavoTools.createMemoryExampleSet(met, furtherInputHes);
                    } catch (HiveTableException ex) {
                        throw new OperatorException("MemoryExampleSet creation failed.", ex);
                    }
                }
                // only support connected ports now
                boolean deliveredNow = false;
                // Only inputs whose inner source is connected are kept; others are dropped. The
                // loop looks for an output pair whose inner sink is wired directly to that inner
                // source. With this class's deliverIfPossible returning false, nothing is
                // delivered early and every kept input is collected for the job.
                if (inputPair.getOutputPort().isConnected()) {
                    for (PortPairExtender.PortPair outputPair : outputExtender.getManagedPairs()) {
                        if (outputPair.getInputPort() == inputPair.getOutputPort().getDestination()) {
                            if (deliverIfPossible()) {
                                // deliver results now
                                deliveredNow = true;
                                outputPair.getOutputPort().deliver(input);
                            }
                            break;
                        }
                    }
                    if (!deliveredNow) {
                        inputIoObjects.add(input); //collect
                    }
                }
            }
        }
        // There is no example set input in this operator, so no HadoopExampleSet is returned.
        return null;
    }

    @Override
    protected void collectResultsAndDeliverOutputs(TempHDFSDirectory outputDirectory, ProcessOutputTO poto) throws OperatorException {
        // The parent delivers the job's outputs first. Connected outputs still left without data
        // then receive an empty collection, so downstream operators never see a missing object.
        super.collectResultsAndDeliverOutputs(outputDirectory, poto);
        // assign empty collection if not set, only for connected ports
        outputExtender.getManagedPairs().stream().filter(p -> p.getOutputPort().isConnected() && p.getOutputPort().getRawData() == null).forEach(p -> p.getOutputPort().deliver(new IOObjectCollection<IOObject>()));
        // Process job stats
        String commonError = poto.getJobStats().getCommonError();
        // Successful count is result size minus error count. For example, 10 results with 3 errors
        // logs "7 files processed successfully." and "3 files failed.".
        int errorCount = poto.getJobStats().getErrorCount();
        int resultCount = poto.getJobStats().getResultSize();
        logNote((resultCount - errorCount) + " files processed successfully.");
        logNote(errorCount + " files failed.");
        // A non-empty common error means the job reported that all failing files shared one error
        // message.
        if (!Strings.isNullOrEmpty(commonError)) {
            logWarning(String.format("All %d files failed with the same error: %s", errorCount, commonError));
        }
        // report error for each partition
        poto.getPartitionErrors().forEach((file, error) -> logWarning(String.format("File %s failed with error: %s", file, error)));

        // deliver errors
        if (partitionErrorOutput.isConnected()) {
            partitionErrorOutput.deliver(toIOTable(poto.getPartitionErrors(),
                    ATTRIBUTE_NAME_PARTITION_ID, ATTRIBUTE_NAME_PARTITION_ERROR));
        }
    }

    private static IOTable toIOTable(Map<String, String> map, String keyAttributeName, String valueAttributeName) {
        // Keys are snapshotted into an array so that row i uses the same key in both columns. Row
        // order follows the map's iteration order.
        String[] keys = map.keySet().toArray(String[]::new);
        return new IOTable(Builders.newTableBuilder(keys.length)
                .addText(keyAttributeName, i -> keys[i])
                .addText(valueAttributeName, i -> map.get(keys[i])).build(Belt.defaultContext()));
    }

    @Override
    protected boolean isExaOutputConnected() {
        // Always false, since the example set output port was removed in the constructor.
        return false;
    }

    @Override
    protected boolean deliverIfPossible() {
        // Returning false keeps setupInOutPorts from delivering inputs before the job; every
        // connected pass-through input is sent to the cluster instead.
        return false;
    }

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        // Both thresholds are added to the parent's list: the memory-parameter rename and 10.5.0,
        // which switches the file source to the dedicated port.
        return ArrayUtils.addAll(super.getIncompatibleVersionChanges(),
                MultiNodePushdown.VERSION_OLD_MEMORY_PARAM_NAMES,
                OperatorVersion.asNewOperatorVersion(VERSION_10_5_0));
    }
}
