package eu.obsavo.transfer.parameter;

import eu.obsavo.transfer.BlobTO;

import java.time.Instant;

/**
 * Defines the parameters used in the context of java - spark push down process.
 */
public enum ProcessPushdownParameter implements ParameterTransferObject.ParameterKey {

    /**
     * Each constant carries the Java class of the value sent under it, as returned by getType. For
     * BlobTO keys this is only the wrapper class. Here it is an XML payload, while IOOBJECTS holds
     * serialized objects, so readers must know the payload type themselves.
     */
    PROCESS_XML(BlobTO.class),
    INPUT_DIR(String.class),
    OUTPUT_DIRS(String[].class), // the directories where spark saves the output for each output port
    TEMP_DIR(String.class), // for all temp stuff hdfs style with schema
    POTO_DIR(String.class), // directory where spark places files that are interpreted as PatchedObjects

    FILE_FORMAT(String.class), // input file format

    // input attributes
    ATTRIBUTE_NAMES(String[].class), // name of attribute
    ONTOLOGY_TYPES(Integer[].class), // ontology type of attribute
    ATTRIBUTE_ROLES(String[].class), // role name (e.g. "label")
    POSITIVE_VALUES(String[].class), // of nominal binominal attribute, optional field
    NEGATIVE_VALUES(String[].class), // of nominal binominal attribute, optional field

    EXA_OUTPUT_CONNECTED(Boolean.class), // for executing EXA_OUT pushdown Spark operator only if the output port is connected
    IOOBJECTS(BlobTO.class), // Java serialized IOObjects

    MONITOR_EXECUTOR_GC(Boolean.class), // Whether or not the executor garbage collection monitor should be started
    GCMONITOR_LOOKBACK_SECONDS(Integer.class), // Size of lookback window for executor garbage collection monitor
    GCMONITOR_GCTRESHOLD(Double.class), // Accepted threshold ratio (garbage collection / executor running time)

    LOG_LIMIT(Integer.class), // maximum number of log records saved for Solrevex
    LOG_RETRIVAL_TYPE(String.class), // before or after execution to save log records

    // obsavo scaling and other configuration properties
    // Keys are in ADDITIONAL_PROCESS_CONFIGURATION_KEYS list and values in the same index of ADDITIONAL_PROCESS_CONFIGURATION_VALUES list
    ADDITIONAL_PROCESS_CONFIGURATION_KEYS(String[].class),
    /**
     * Must have the same length as ADDITIONAL_PROCESS_CONFIGURATION_KEYS. Reordering or filtering
     * one array without the other breaks the index pairing.
     */
    ADDITIONAL_PROCESS_CONFIGURATION_VALUES(String[].class),

    // Macros. Keys are in MACRO_NAMES list and values in the same index of MACRO_VALUES list
    MACRO_NAMES(String[].class),
    /**
     * Paired by index with MACRO_NAMES, so both arrays need equal length and matching order.
     */
    MACRO_VALUES(String[].class),

    // extensions used by the process
    EXTENSIONS_USED(String[].class),

    PARTITIONING_MODE(String.class),
    PARTITION_SIZING(String.class),

    INPUT_STATISTICS_COUNT_ALL(Long.class),

    PARTITIONING_ATTRIBUTE(String.class),
    NUMBER_OF_PARTITIONS(Integer.class),
    PARTITION_SIZE(Integer.class),

    ADD_PARTITION_INDEX(Boolean.class),

    HANDLE_ERROR(String.class), // error to handle

    SET_PARTITION_MACRO(Boolean.class),
    PARTITION_MACRO_NAME(String.class),
    PARTITION_MACRO_START_VALUE(Integer.class),

    MERGE_OUTPUT(Boolean.class),
    RESOLVE_SCHEMA_CONFLICTS(Boolean.class),
    SCHEMA_CONFLICT_RESOLUTION_MODE(String.class),
    HANDLE_MISSING_ATTRIBUTES(String.class),
    MISSING_ATTRIBUTES_VALUE(String.class),
    MAX_COLLECTION_SIZE(Integer.class),

    UNCONNECTED_EXA_SOURCE(Boolean.class), // for executing EXA_IN pushdown Spark operator not situated after an EXA_OUT operator

    OBSAVO_VERSION(String.class), // Obsavo Version used by user

    DISTRIBUTE_NOMINAL_MAPPINGS(Boolean.class), // Distribute nominal mappings to executors

    BOOTSTRAP(Boolean.class), // Whether bootstrapping is enabled.
    BOOTSTRAP_MODE(String.class), // Bootstrap mode, can be fixed or probabilistic.
    BOOTSTRAP_SIZE(Integer.class), // If mode is fixed, size of the bootstrap sample;
    BOOTSTRAP_PROBABILITY(Double.class), // if mode is probabilistic, probability for each example to appear in the sample.
    SEED(Long.class), // Seed to initialize bootstrapping.
    NUMBER_OF_BOOTSTRAPS(Integer.class), // Number of bootstraps that should be run.

    INPUT_FILES(String[].class),

    LOOP_HDFSPATH(String.class),
    LOOP_FILTER(String.class),
    /**
     * Carried as an Instant, not a number or string like the other scalar keys.
     */
    LOOP_FILTER_MODIFICATION_TIME_FROM(Instant.class),
    LOOP_RECURSIVE(Boolean.class),

    /**
     * This semicolon closes the constant list. New constants go above it, each ending with a
     * comma.
     */
    ;

    private final Class<?> type;

    ProcessPushdownParameter(Class<?> type) {
        this.type = type;
    }

    /**
     * Returns the class fixed at declaration. Array keys such as String[] mean the whole value is
     * one array, not a single element.
     */
    @Override
    public Class<?> getType() {
        return type;
    }

}
