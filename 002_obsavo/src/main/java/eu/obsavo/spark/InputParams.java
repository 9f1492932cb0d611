/*
 * Carries the settings of one run as a single Serializable value object. It covers paths, file
 * format, attribute names and roles, process and connection XML, partitioning, output merging and
 * schema conflict handling, logging, bootstrapping and loop options. All fields are public and
 * mutable and nothing checks them, so callers fill them in directly and readers must cope with
 * anything left unset.
 */
package eu.obsavo.spark;

import com.solrevex.operator.IOObject;

import eu.obsavo.transfer.parameter.BootstrapingMode;
import eu.obsavo.transfer.parameter.CommonParameter;
import eu.obsavo.transfer.parameter.MissingAttributesHandlingMode;
import eu.obsavo.transfer.parameter.PartitionSizing;
import eu.obsavo.transfer.parameter.PartitioningMode;
import eu.obsavo.transfer.parameter.SchemaConflictResolutionMode;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InputParams implements Serializable {
	/**
	 * Fixed so that serialized copies still load after compatible field changes, instead of the id
	 * being derived from the class shape.
	 */
	private static final long serialVersionUID = 1L;
	
	public String inputDir;
	public String outputDir;
	
	public String tempDir;
	public String potoDir;
		
	public CommonParameter.FileFormat fileFormat;
		
	public String[] names;
	public String[] roles;
	public Integer[] ontologyTypes;

	public String[] positiveValues;
	public String[] negativeValues;

	/**
	 * This is the only primitive instance field, so it defaults to false; the boxed Boolean,
	 * Integer, Long and Double fields default to null and throw NullPointerException if unboxed
	 * while unset.
	 */
	public boolean exaOutputConnected;
	
	public String processXML;
	public String connectionsXML;
	
	/**
	 * Serializing this object succeeds only if the runtime list and each of its elements are
	 * themselves serializable, and the same holds for the map and lists below.
	 */
	public List<IOObject> ioObjectList;
	
	public Boolean monitorExecutorGC;
	public Integer gcMonitorLookbackSeconds;
	public Double gcMonitorGcTreshold;
	
	public ArrayList<Tuple2<String, String>> processConfiguration;
	
	public Map<String, String> macros;
	
	public List<String> extensionsUsed;

	
	public PartitioningMode partitioningMode;
	public PartitionSizing partitionSizing;
	public String partitioningAttributeName;
	public Integer numberOfPartitions;
	public Integer partitionSize;
	
	public Boolean addPartitionIndex;
	
	public Boolean setPartitionMacro;
	public String partitionMacroName;
	public Integer partitionMacroStartValue;

	public Long inputStatisticsCountAll;
	
	public Boolean mergeOutput;
	public Boolean resolveSchemaConflicts;
	public SchemaConflictResolutionMode schemaConflictResolutionMode;
	
	public MissingAttributesHandlingMode handleMissingAttributes;
	public String missingAttributesValue;

	public Integer maxCollectionSize;
	
	public Boolean unconnectedExaSource;
	
	public String obsavoVersion;
	

	public Boolean distributeNominalMappings;
	
	
	public Integer logLimit;
	public LogRetrievalType logRetrieveType;
	
	// Bootstrapping
	public Boolean bootstrap;
	public BootstrapingMode bootstrapMode;
	public Integer bootstrapSize;
	public Double bootstrapProbability;
	public Integer numberOfBootstraps;
	public Long seed;
	
	// Loop
	public String[] loop_inputFiles;
	public String loop_hdfsPath;
	public String loop_filter;
	public Boolean loop_recursive;
	public HandleErrorType handleErrorType;
	public Instant loopFilterModificationTimeFrom;
}
