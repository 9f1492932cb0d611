/*
 * Holds the input settings of the Spark runners as public fields with no logic of its own, and
 * implements Serializable so that a whole instance can be written and read back through Java
 * serialization.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serializable input parameters of the Spark runners
 *
 */
public class InputParams implements Serializable {

	/**
	 * Keep this value fixed, because changing it makes instances serialized under the old value
	 * fail to deserialize with an InvalidClassException.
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
	public boolean exaOutputConnected;
	public String processXML;
	public String connectionsXML;
	/**
	 * Serializing this object also serializes every element of this list, so each IOObject placed
	 * here must itself be serializable or writing the whole object fails.
	 */
	public List<IOObject> ioObjectList;

	// executor GC monitoring
	public Boolean monitorExecutorGC;
	/**
	 * The boxed types here and below can hold null, unlike primitives, and unboxing a null one
	 * into an int, long, double or boolean throws a NullPointerException.
	 */
	public Integer gcMonitorLookbackSeconds;
	public Double gcMonitorGcTreshold;

	public ArrayList<Tuple2<String, String>> processConfiguration;
	/**
	 * The map and list implementations stored in these fields must be serializable at runtime,
	 * because only the declared interface types appear here.
	 */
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

	//output handling
	/** IN */
	public Boolean mergeOutput;

	//schema conflict resolution
	/** IN */
	public Boolean resolveSchemaConflicts;
	public SchemaConflictResolutionMode schemaConflictResolutionMode;
	public MissingAttributesHandlingMode handleMissingAttributes;
	public String missingAttributesValue;
	public Integer maxCollectionSize;

	//EXA
	/** IN */
	public Boolean unconnectedExaSource;
	public String obsavoVersion;
	public Boolean distributeNominalMappings;

	//logging
	public Integer logLimit;

	//process api
	public Boolean bootstrap;
	public BootstrapingMode bootstrapMode;
	public Integer bootstrapSize;
	public Double bootstrapProbability;
	public Integer numberOfBootstraps; // Number of bootstrap samples
	public Long seed;
}
