/*
 * Lists the keys of a process pushdown transfer object, and binds each key to the Java class of
 * its value, which getType from ParameterTransferObject.ParameterKey exposes. The keys cover the
 * process XML, directories, attribute metadata, partitioning, merging, schema-conflict handling,
 * missing attributes and bootstrapping. Mode settings are declared as String, lists as String[] or
 * Integer[], and PROCESS_XML and IOOBJECTS as BlobTO.
 */
package eu.obsavo.transfer.parameter;

import eu.obsavo.transfer.BlobTO;

/**
 * The type and key definitions of the ProcessPushdownTO arrays and values.
 * 
 * 
 */
public enum ProcessPushdownParameter implements ParameterTransferObject.ParameterKey {
	PROCESS_XML(BlobTO.class),
	INPUT_DIR(String.class),
	OUTPUT_DIRS(String[].class),
	TEMP_DIR(String.class),
	POTO_DIR(String.class),
	FILE_FORMAT(String.class),
	ATTRIBUTE_NAMES(String[].class),
	ONTOLOGY_TYPES(Integer[].class),
	ATTRIBUTE_ROLES(String[].class),
	POSITIVE_VALUES(String[].class),
	NEGATIVE_VALUES(String[].class),
	EXA_OUTPUT_CONNECTED(Boolean.class),
	IOOBJECTS(BlobTO.class),
	MONITOR_EXECUTOR_GC(Boolean.class),
	GCMONITOR_LOOKBACK_SECONDS(Integer.class),
	GCMONITOR_GCTRESHOLD(Double.class),
	LOG_LIMIT(Integer.class),
	ADDITIONAL_PROCESS_CONFIGURATION_KEYS(String[].class),
	ADDITIONAL_PROCESS_CONFIGURATION_VALUES(String[].class),
	MACRO_NAMES(String[].class),
	MACRO_VALUES(String[].class),
	EXTENSIONS_USED(String[].class),
	PARTITIONING_MODE(String.class),
	PARTITION_SIZING(String.class),
	INPUT_STATISTICS_COUNT_ALL(Long.class),
	PARTITIONING_ATTRIBUTE(String.class),
	NUMBER_OF_PARTITIONS(Integer.class),
	PARTITION_SIZE(Integer.class),
	ADD_PARTITION_INDEX(Boolean.class),
	SET_PARTITION_MACRO(Boolean.class),
	PARTITION_MACRO_NAME(String.class),
	PARTITION_MACRO_START_VALUE(Integer.class),
	MERGE_OUTPUT(Boolean.class),
	RESOLVE_SCHEMA_CONFLICTS(Boolean.class),
	SCHEMA_CONFLICT_RESOLUTION_MODE(String.class),
	HANDLE_MISSING_ATTRIBUTES(String.class),
	MISSING_ATTRIBUTES_VALUE(String.class),
	MAX_COLLECTION_SIZE(Integer.class),
	UNCONNECTED_EXA_SOURCE(Boolean.class),
	OBSAVO_VERSION(String.class),
	DISTRIBUTE_NOMINAL_MAPPINGS(Boolean.class),
	BOOTSTRAP(Boolean.class),
	BOOTSTRAP_MODE(String.class),
	BOOTSTRAP_SIZE(Integer.class),
	BOOTSTRAP_PROBABILITY(Double.class),
	SEED(Long.class),
	NUMBER_OF_BOOTSTRAPS(Integer.class),
	
	/**
	 * This lone semicolon closes the constant list, so a new key is added above it by ending the
	 * previous line with a comma.
	 */
	;

	/**
	 * Set once per constant in the constructor and final, so getType returns the same class for a
	 * key every time.
	 */
	private final Class<?> type;

	private ProcessPushdownParameter(Class<?> type) {
		this.type = type;
	}

	@Override
	public Class<?> getType() {
		return type;
	}
}
