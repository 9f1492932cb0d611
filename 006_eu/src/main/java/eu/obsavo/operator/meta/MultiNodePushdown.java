/*
 * Configures and runs a Spark job that executes the inner subprocess once per partition of a
 * Hadoop example set, or once per bootstrap sample, and then merges the partial results or keeps
 * them apart. The user picks attribute-based, random or block-based partitioning and whether
 * output is merged. Before submission, prepareSparkJobSubmission estimates the partition count and
 * a skew ratio for the static heuristic resource policy. setupSpecParams copies the same settings
 * into pushdownParams for the remote run. The metadata rules, the setup checks and
 * deliverExaOutput all branch on merge_output, so the declared and delivered shapes agree: one
 * table when merging, otherwise a collection with one Hive table per partition.
 */
package eu.obsavo.operator.meta;

import com.solrevex.example.Attribute;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.ParameterConditionedPrecondition;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.AboveOperatorVersionCondition;
import com.solrevex.parameter.conditions.AndParameterCondition;
import com.solrevex.parameter.conditions.BelowOrEqualOperatorVersionCondition;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.parameter.conditions.NonEqualTypeCondition;
import com.solrevex.parameter.conditions.OrParameterCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import eu.obsavo.KillableOperation;
import eu.obsavo.KillableOperationWrapper;
import eu.obsavo.ObsavoTools;
import eu.obsavo.SolreVexSubprocessInsideTheNest;
import eu.obsavo.connections.SparkResourceAllocationPolicy;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.hive.JdbcConnectionTools;
import eu.obsavo.datahandler.mapreducehdfs.ClusterResources;
import eu.obsavo.datahandler.mapreducehdfs.FileReport;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.io.importers.HiveImport;
import eu.obsavo.operator.ports.ObsavoPortPairExtender;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.operator.ports.metadata.ObsavoAttributeSetPrecondition;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.tools.CommonUtils;
import eu.obsavo.transfer.ProcessOutputTO;
import eu.obsavo.transfer.PushdownOutputAttributeMetaData;
import eu.obsavo.transfer.parameter.MissingAttributesHandlingMode;
import eu.obsavo.transfer.parameter.PartitionSizing;
import eu.obsavo.transfer.parameter.PartitioningMode;
import eu.obsavo.transfer.parameter.ProcessPushdownParameter;
import eu.obsavo.transfer.parameter.SchemaConflictResolutionMode;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Pushdown operator whose subprocess is run on many partitions in parallel. Most behaviour is
 * inherited, and the overrides below only add partitioning, bootstrapping and output-collection
 * handling.
 */
@SolreVexSubprocessInsideTheNest
public class MultiNodePushdown extends PushdownOperator {

	/**
	 * Keys for the partitioning and bootstrapping parameters. The "_%" keys come in old and new
	 * pairs that are told apart by VERSION_OLD_MEMORY_PARAM_NAMES.
	 */
	public static final String PARAMETER_NUMBER_OF_BOOTSTRAPS = "number_of_bootstraps";
	public static final String PARAMETER_PARTITIONING_MODE = "partitioning_mode";
	public static final String PARAMETER_PARTITION_SIZING = "partition_sizing";
	public static final String PARAMETER_NUMBER_OF_PARTITIONS = "number_of_partitions";
	public static final String PARAMETER_PARTITION_SIZE = "partition_size";
	public static final String PARAMETER_PARTITIONING_ATTRIBUTE = "partitioning_attribute";
	public static final String PARAMETER_ADD_PARTITION_INDEX = "add_partition_index_attribute";
	public static final String PARAMETER_SET_MACRO = "set_partition_macro";
	public static final String PARAMETER_MACRO_NAME = "macro_name";
	public static final String PARAMETER_MACRO_START_VALUE = "macro_start_value";
	public static final String PARAMETER_FORCE_INPUT_PREPROCESSING = "force_input_preprocessing";
	public static final String PARAMETER_FORCE_RESOURCE_CALCULATION = "force_resource_calculation";
	public static final String PARAMETER_CLUSTER_RESOURCES_LIMIT = "cluster_resources_limit_%";
	public static final String PARAMETER_CLUSTER_RESOURCES = "cluster_resources_%";
	public static final String PARAMETER_CLUSTER_MAX_NODE_MEMORY_PERCENTAGE = "max_node_memory_%";
	public static final String PARAMETER_CLUSTER_EXECUTOR_MEMORY_PERCENTAGE = "executor_memory_%";


	/**
	 * Keys for the parameters that control how the per-partition outputs are combined or kept
	 * separate.
	 */
	public static final String PARAMETER_MERGE_OUTPUT = "merge_output";
	public static final String PARAMETER_RESOLVE_SCHEMA_CONFLICTS = "resolve_schema_conflicts";
	public static final String PARAMETER_SCHEMA_CONFLICT_RESOLUTION_MODE = "schema_conflict_resolution_mode";
	public static final String PARAMETER_HANDLE_MISSING_ATTRIBUTES = "handle_missing_attributes";
	public static final String PARAMETER_MISSING_ATTRIBUTES_VALUE = "missing_attributes_value";
	public static final String PARAMETER_MAX_COLLECTION_SIZE = "max_collection_size";
	public static final String PARAMETER_DISTRIBUTE_NOMINAL_MAPPINGS = "distribute_nominal_mappings";

	// Lower limit for which we consider as interesting to collect more fine grained statistics
	private static final long SKIP_PREPROCESSING_FILESIZE_LIMIT = 10 * 1024 * 1024;

	/**
	 * Compatibility levels at or below this version read force_input_preprocessing,
	 * cluster_resources_limit_% and max_node_memory_%. Newer levels read
	 * force_resource_calculation, cluster_resources_% and executor_memory_%.
	 */
	public static final OperatorVersion VERSION_OLD_MEMORY_PARAM_NAMES = new OperatorVersion("7.4.1");

	/**
	 * Constructor
	 *
	 * @param description the operator description coming from the XML.
	 */
	public MultiNodePushdown(OperatorDescription description) {
		super(description, "Multi Process Pushdown");
		// Two conditions are nested, so the partitioning attribute must exist in the input only
		// when bootstrap_data is "false" and partitioning_mode equals the ATTRIBUTE name. In every
		// other mode the attribute is not checked.
		exampleSetInput.addPrecondition(new ParameterConditionedPrecondition(exampleSetInput,
				new ParameterConditionedPrecondition(exampleSetInput,
						new ObsavoAttributeSetPrecondition(exampleSetInput, AttributeSetPrecondition.getAttributesByParameter(this, PARAMETER_PARTITIONING_ATTRIBUTE)),
						this, PARAMETER_PARTITIONING_MODE, PartitioningMode.ATTRIBUTE.getName()), // ParameterConditionedPrecondition end
						this, "bootstrap_data", "false")); // ParameterConditionedPrecondition end
	}


	/**
	 * Derives the output port metadata from the metadata reaching the inner example set sink. This
	 * must match what deliverExaOutput will deliver.
	 */
	@Override
	protected MDTransformationRule createOutputExampleSetRule() {
		return new MDTransformationRule() {

			@Override
			public void transformMD() {
				MetaData in = exampleSetInnerSink.getMetaData();
				// Metadata that is not example-set metadata is not forwarded, so the output port
				// gets nothing from this rule.
				if (in instanceof ExampleSetMetaData) {
					ExampleSetMetaData esmd = HiveImport.convertToHadoopExampleSetMetaData((ExampleSetMetaData) in, true);
					if (esmd != null) {
						esmd.addToHistory(exampleSetOutput);
					}

					// The result of the conversion is used as Hadoop metadata. If the conversion
					// returned null, the partition column is skipped and null is delivered
					// unwrapped.
					HadoopExampleSetMetaData unmodifiedMetaData = (HadoopExampleSetMetaData) esmd;
					boolean addPartitionIndex = getParameterAsBoolean(PARAMETER_ADD_PARTITION_INDEX);
					if (addPartitionIndex && unmodifiedMetaData != null) {
						// The names already in use are passed in so that the added column does not
						// clash with them. It is typed polynominal, because partition ids are
						// labels rather than numbers.
						List<String> attributeList = unmodifiedMetaData.getAllAttributes().stream().map(AttributeMetaData::getName).collect(Collectors.toList());
						String attrName = CommonUtils.newUniqueAlias("partition_id", attributeList);
						AttributeMetaData amd = new AttributeMetaData(attrName, Ontology.POLYNOMINAL, "partition_id");
						unmodifiedMetaData.addAttribute(amd);
					}

					MetaData toDeliver = unmodifiedMetaData;
					// When the output is not merged, each partition becomes its own example set,
					// so the port declares a collection wrapping the per-partition schema.
					if (!getParameterAsBoolean(PARAMETER_MERGE_OUTPUT) && toDeliver != null) {
						toDeliver = new CollectionMetaData(toDeliver);
					}

					exampleSetOutput.deliverMD(toDeliver);
				}
			}
		};
	}


	/**
	 * Fills sparkResourceAllocationPolicyParams for the multi-node static heuristic. The map holds
	 * the input partition count, the average-to-maximum partition size ratio, the cluster report
	 * and the user's resource percentages. It also rejects configurations that would produce more
	 * output tables than max_collection_size allows.
	 */
	@Override
	public void prepareSparkJobSubmission(HadoopExampleSet inputHes) throws OperatorException, UndefinedParameterError {
		sparkExecutionMethod = SparkOperation.MultiNodePushdown;
		sparkResourceAllocationPolicy = SparkResourceAllocationPolicy.STATIC_HEURISTIC_MULTI_NODE_PUSHDOWN;
		sparkResourceAllocationPolicyParams = new HashMap<>();

		// Unless the connection uses the plain STATIC_HEURISTIC policy, nothing is computed and
		// the params map stays empty. The execution method and policy set above still apply.
		if (getObsavoNest().getCurrentConnection().getSparkResourceAllocationPolicy() != SparkResourceAllocationPolicy.STATIC_HEURISTIC) {
			return;
		}

		int partitions = 0;
		double avgPerMaxPartitionRatio = 0;
		boolean bootstrap = getParameterAsBoolean("bootstrap_data");
		int numberOfBootstraps = getParameterAsInt(PARAMETER_NUMBER_OF_BOOTSTRAPS);

		// With no input there is nothing to measure, so one partition of even size is assumed.
		if (inputHes == null) {
			partitions = 1;
			avgPerMaxPartitionRatio = 1;

		} else if (!bootstrap) {
			// Reads whichever force flag is visible at the current compatibility level. Both carry
			// the same meaning.
			boolean forcePreprocessing = getCompatibilityLevel().isAtMost(VERSION_OLD_MEMORY_PARAM_NAMES)
					? getParameterAsBoolean(PARAMETER_FORCE_INPUT_PREPROCESSING)
					: getParameterAsBoolean(PARAMETER_FORCE_RESOURCE_CALCULATION);

			FileReport rfr;
			try {
				rfr = getMapReduceHDFSHandler().getFileReport(inputHes.getDirectory());
			} catch (IOException e) {
				throw new OperatorException(ObsavoTools.formatOperatorExceptionMessage("Error during getting input file report.", e), e);
			}

			// For small inputs the statistics queries would cost more than they save. Example: a 4
			// MiB input without forcing yields partitions = 1 and ratio = 1.
			if (!forcePreprocessing && rfr.totalSize <= SKIP_PREPROCESSING_FILESIZE_LIMIT) {
				partitions = 1;
				avgPerMaxPartitionRatio = 1;

			} else if (PartitioningMode.ATTRIBUTE.getName().equals(getParameterAsString(PARAMETER_PARTITIONING_MODE))) {

				// One row is returned per distinct attribute value, and each row holds that
				// group's row count. The table name given as the last argument of runQueryKillable
				// fills the "?" placeholder.
				String partitioningAttributeName = getParameterAsString(PARAMETER_PARTITIONING_ATTRIBUTE);
				String query = "SELECT COUNT(*) cnt FROM ? GROUP BY " + partitioningAttributeName;
				// The query is wrapped in a killable operation so that stopping the process can
				// cancel it.
				KillableOperation kOp = KillableOperationWrapper.create(this);
				partitions = 0;
				long count = 0;
				long maxPartitionCount = 0;
				ResultSet rs = null;

				try {
					rs = getHiveHandler().runQueryKillable(inputHes.getUdfDependencies(), null, kOp, query, HadoopExampleSet.getTableName(inputHes));
					// Counts the groups, sums their sizes and tracks the largest group. Example:
					// groups of 30, 10 and 20 rows give partitions = 3, count = 60 and
					// maxPartitionCount = 30.
					while (rs.next()) {
						partitions++;
						int partitionCount = rs.getInt(1);
						maxPartitionCount = Math.max(maxPartitionCount, partitionCount);
						count += partitionCount;
					}

				} catch (SQLException e) {
					// On failure the connection behind the result set is also force-closed before
					// the error is raised. The finally block closes the result set on every path.
					JdbcConnectionTools.forceCloseResAndConnection(rs);

					throw new OperatorException((ObsavoTools.formatOperatorExceptionMessage(
							"Error during gathering attribute statistics on input.", e)), e);

				} finally {
					JdbcConnectionTools.closeRes(rs);
				}

				// An empty table gives zero groups and a zero maximum. Forcing 1 and 1 here avoids
				// dividing by zero below.
				if (count == 0) {
					partitions = 1;
					avgPerMaxPartitionRatio = 1;

				} else {
					// This is the mean group size divided by the largest group, so 1.0 means
					// perfectly even groups and small values mean skew. Example: 60 / 3 / 30 ≈
					// 0.67.
					avgPerMaxPartitionRatio = (double) count / partitions / maxPartitionCount;
				}

			} else if (PartitioningMode.RANDOM.getName().equals(getParameterAsString(PARAMETER_PARTITIONING_MODE))) {
				// In FIXED sizing the count is taken directly from the parameter, and no query is
				// run.
				if (PartitionSizing.FIXED.getName().equals(getParameterAsString(PARAMETER_PARTITION_SIZING))) {
					partitions = getParameterAsInt(PARAMETER_NUMBER_OF_PARTITIONS);

				} else {
					String query = "SELECT COUNT(*) FROM ?";
					KillableOperation kOp = KillableOperationWrapper.create(this);
					ResultSet rs = null;
					long count = 0;

					try {
						rs = getHiveHandler().runQueryKillable(inputHes.getUdfDependencies(), null, kOp, query, HadoopExampleSet.getTableName(inputHes));
						// The loop keeps the last value read. COUNT(*) without GROUP BY returns a
						// single row.
						while (rs.next()) {
							count = rs.getLong(1);
						}

					} catch (SQLException e) {
						JdbcConnectionTools.forceCloseResAndConnection(rs);

						throw new OperatorException((ObsavoTools.formatOperatorExceptionMessage(
								"Error during counting input rows.", e)), e);

					} finally {
						JdbcConnectionTools.closeRes(rs);
					}

					// Rounds up so that no partition exceeds partition_size records. Example:
					// 2,500,001 rows with size 1,000,000 gives ceil(2.500001) = 3. An empty table
					// still gets one partition.
					partitions = count == 0 ? 1 : (int) Math.ceil((double) count / getParameterAsInt(PARAMETER_PARTITION_SIZE));
				}

				// Random splitting is treated as evenly sized.
				avgPerMaxPartitionRatio = 1.0;

			} else {
				// For any other mode the HDFS blocks act as partitions. A zero-size input is
				// mapped to one even partition to avoid dividing by zero.
				if (rfr.totalSize == 0) {
					partitions = 1;
					avgPerMaxPartitionRatio = 1;

				} else {
					partitions = rfr.blockCount;
					// Example: 300 MB in 3 blocks with a largest block of 128 MB gives 100 / 128 ≈
					// 0.78.
					avgPerMaxPartitionRatio = (double) rfr.totalSize / rfr.blockCount / rfr.maxBlockSize;
				}
			}

			// Each partition becomes a separate Hive table when the output is not merged. The
			// estimated count must therefore stay within max_collection_size, or the run fails
			// before submission.
			if (!getParameterAsBoolean(PARAMETER_MERGE_OUTPUT) && partitions > getParameterAsInt(PARAMETER_MAX_COLLECTION_SIZE)) {
				throw new UserError(this, "spark.pushdown.too_many_partitions", partitions, getParameterAsInt(PARAMETER_MAX_COLLECTION_SIZE));
			}

		} else if (!getParameterAsBoolean(PARAMETER_MERGE_OUTPUT) && (numberOfBootstraps > getParameterAsInt(PARAMETER_MAX_COLLECTION_SIZE))) {
			throw new UserError(this, "spark.pushdown.too_many_bootstraps", numberOfBootstraps, getParameterAsInt(PARAMETER_MAX_COLLECTION_SIZE));
		}

		ClusterResources rcr;
		try {
			rcr = getMapReduceHDFSHandler().getClusterResources();
		} catch (IOException e) {
			throw new OperatorException("Error during getting cluster report: ", e);
		}
		sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_parm_cluster_report", rcr);

		// In bootstrap mode the number of bootstraps replaces the partition count, and samples are
		// assumed even (ratio 1.0), so the values computed above are ignored.
		sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_parm_input_paritions", bootstrap ? numberOfBootstraps : partitions);
		sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_parm_input_avg_per_max_parition_ratio", bootstrap ? 1.0 : avgPerMaxPartitionRatio);
		// The resource limit and memory percentage are read from the parameter pair that is
		// visible at the current compatibility level.
		sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_cluster_resources_limit", getCompatibilityLevel().isAtMost(VERSION_OLD_MEMORY_PARAM_NAMES) ? getParameterAsInt(PARAMETER_CLUSTER_RESOURCES_LIMIT) : getParameterAsInt(PARAMETER_CLUSTER_RESOURCES));
		sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_max_node_memory_percentage", getCompatibilityLevel().isAtMost(VERSION_OLD_MEMORY_PARAM_NAMES) ? getParameterAsInt(PARAMETER_CLUSTER_MAX_NODE_MEMORY_PERCENTAGE) : getParameterAsInt(PARAMETER_CLUSTER_EXECUTOR_MEMORY_PERCENTAGE));
		sparkResourceAllocationPolicyParams.put("static_heuristic_multi_node_pushdown_parm_parallelization", 4);
		sparkResourceAllocationPolicyParams.put("static_heuristic_single_node_pushdown_parm_driver_memory", getParameterAsInt("driver_memory_(MB)"));
	}


	/**
	 * Declares the operator-specific parameters, each with dependency conditions on
	 * bootstrap_data, the partitioning choices, merge_output or the compatibility level. The order
	 * of addition is the order of the returned list.
	 */
	@Override
	public List<ParameterType> getSpecificParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		ParameterType type;

		type = new ParameterTypeInt(PARAMETER_NUMBER_OF_BOOTSTRAPS, "The desired number of boostrapping executions.",
				1, Integer.MAX_VALUE, 5, false);
		// Depends on bootstrap_data being true. The partitioning parameters that follow depend on
		// it being false.
		type.registerDependencyCondition(new BooleanParameterCondition(this, "bootstrap_data", true, true));
		types.add(type);

		type = new ParameterTypeCategory(PARAMETER_PARTITIONING_MODE, "Selects the partitioning mode.",
				PartitioningMode.getNames(), PartitioningMode.getDefault().ordinal(), false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, "bootstrap_data", true, false));
		types.add(type);

		type = new ParameterTypeCategory(PARAMETER_PARTITION_SIZING, "Selects method of partition sizing.",
				PartitionSizing.getNames(), PartitionSizing.getDefault().ordinal(), false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, "bootstrap_data", true, false));
		// Partition sizing only matters for RANDOM partitioning.
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_PARTITIONING_MODE, PartitioningMode.getNames(),
				true, PartitioningMode.RANDOM.ordinal()));
		types.add(type);

		type = new ParameterTypeInt(PARAMETER_NUMBER_OF_PARTITIONS, "The desired number of partitions.",
				1, Integer.MAX_VALUE, 1, false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, "bootstrap_data", true, false));
		// The fixed partition count applies only when RANDOM mode and FIXED sizing are both
		// selected. partition_size below is its ABSOLUTE counterpart.
		type.registerDependencyCondition(new AndParameterCondition(this, true,
				new EqualTypeCondition(this, PARAMETER_PARTITIONING_MODE, PartitioningMode.getNames(),
						true, PartitioningMode.RANDOM.ordinal()),
				new EqualTypeCondition(this, PARAMETER_PARTITION_SIZING, PartitionSizing.getNames(),
						true, PartitionSizing.FIXED.ordinal())));
		types.add(type);

		type = new ParameterTypeInt(PARAMETER_PARTITION_SIZE, "The desired number of records assigned to a partition.",
				1, Integer.MAX_VALUE, 1000000, false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, "bootstrap_data", true, false));
		type.registerDependencyCondition(new AndParameterCondition(this, true,
				new EqualTypeCondition(this, PARAMETER_PARTITIONING_MODE, PartitioningMode.getNames(),
						true, PartitioningMode.RANDOM.ordinal()),
				new EqualTypeCondition(this, PARAMETER_PARTITION_SIZING, PartitionSizing.getNames(),
						true, PartitionSizing.ABSOLUTE.ordinal())));
		types.add(type);

		// Offers the attributes of exampleSetInput. The constructor's precondition and
		// checkParameters both verify that the chosen attribute exists.
		type = new ParameterTypeAttribute(PARAMETER_PARTITIONING_ATTRIBUTE, "Partition the input ExampleSet " +
				"by the values of this attribute.",
				exampleSetInput, true, false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, "bootstrap_data", true, false));
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_PARTITIONING_MODE,
				PartitioningMode.getNames(), true, PartitioningMode.ATTRIBUTE.ordinal()));
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_MERGE_OUTPUT,
				"If selected, the output of each partition is merged into a single output table (first output port). " +
						"In this case if the output schemas are different, the operator will fail. " +
						"If unchecked, the operator delivers a collection of example sets on the output port, " +
						"one table for each partition.",
				true, false));

		type = new ParameterTypeBoolean(PARAMETER_RESOLVE_SCHEMA_CONFLICTS, "If selected, the schema conflicts on the output of the partitions are resolved." +
				"Consider using this if the resulting data sets of multiple partitions may have a different schema (e.g when doing text mining)." +
				"In this case the output contains the superset of each partition's attributes. Missing attributes in one data set" +
				"will be filled up as specified by \"handle missing attributes\" parameter.",
				false, false);
		// Schema conflicts arise only when partition outputs are merged, so this depends on
		// merge_output being true.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_MERGE_OUTPUT, false, true));
		types.add(type);

		type = new ParameterTypeCategory(PARAMETER_SCHEMA_CONFLICT_RESOLUTION_MODE,
				"Selects the schema conflict resolution mode on the partitions of the output.",
				SchemaConflictResolutionMode.getNames(), SchemaConflictResolutionMode.getDefault().ordinal(), false);
		// The resolution mode and the missing-value handling below need both merge_output and
		// resolve_schema_conflicts to be set.
		type.registerDependencyCondition(new AndParameterCondition(this, false,
				new BooleanParameterCondition(this, PARAMETER_MERGE_OUTPUT, true, true),
				new BooleanParameterCondition(this, PARAMETER_RESOLVE_SCHEMA_CONFLICTS, true, true)));
		type.setExpert(true);
		types.add(type);

		type = new ParameterTypeCategory(PARAMETER_HANDLE_MISSING_ATTRIBUTES,
				"Defines how the values of missing attributes are handled after schema resolution. " +
						"If \"Use a specified value\" is selected, all occurrences will be set to the specified value, otherwise they will be considered as missing values.",
				MissingAttributesHandlingMode.getNames(), MissingAttributesHandlingMode.getDefault().ordinal());
		type.registerDependencyCondition(new AndParameterCondition(this, false,
				new BooleanParameterCondition(this, PARAMETER_MERGE_OUTPUT, true, true),
				new BooleanParameterCondition(this, PARAMETER_RESOLVE_SCHEMA_CONFLICTS, true, true)));
		type.setExpert(true);
		types.add(type);

		type = new ParameterTypeString(PARAMETER_MISSING_ATTRIBUTES_VALUE,
				"Values of missing attributes after schema resolution.");
		// The fill value is relevant only when the VALUE handling mode is selected as well.
		type.registerDependencyCondition(new AndParameterCondition(this, false,
				new BooleanParameterCondition(this, PARAMETER_MERGE_OUTPUT, true, true),
				new BooleanParameterCondition(this, PARAMETER_RESOLVE_SCHEMA_CONFLICTS, true, true),
				new EqualStringCondition(this, PARAMETER_HANDLE_MISSING_ATTRIBUTES, true,
						MissingAttributesHandlingMode.VALUE.getName())));
		types.add(type);

		// This limit is used both by checkParameters and performAdditionalChecks (fixed partition
		// count) and by prepareSparkJobSubmission (estimated partitions or bootstraps).
		type = new ParameterTypeInt(PARAMETER_MAX_COLLECTION_SIZE,
				"The maximum number of output example sets (Hive tables) to generate when merge_output is set to false. " +
						"This threshold is needed because the Hive server is usually not able to handle calls to hundreds of tables in parallel. " +
						"The operator will fail if more partitions would be used than this number.",
				1, Integer.MAX_VALUE, 20, false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_MERGE_OUTPUT, false, false));
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_DISTRIBUTE_NOMINAL_MAPPINGS,
				"If enabled then all nominal attributes values are discovered on the input data and distributed to all" +
						" partitions and thus enabling consistent model builds.",
				false, false));

		types.add(new ParameterTypeBoolean(PARAMETER_ADD_PARTITION_INDEX,
				"Add a new attribute to the output example set, indicating the index of the partition that processed the example.",
				false, true));

		type = new ParameterTypeBoolean(PARAMETER_SET_MACRO,
				"Selects if for each partition a macro with the current partition index is set.",
				false, true);
		types.add(type);

		type = new ParameterTypeString(PARAMETER_MACRO_NAME,
				"The name of the partition macro.",
				"partition", true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SET_MACRO, true, true));
		types.add(type);

		type = new ParameterTypeInt(PARAMETER_MACRO_START_VALUE,
				"The number which is set for the macro in the first partition.",
				Integer.MIN_VALUE, Integer.MAX_VALUE, 1, true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SET_MACRO, true, true));
		// Besides set_partition_macro, the start value depends on bootstrapping or on a mode other
		// than ATTRIBUTE.
		type.registerDependencyCondition(new OrParameterCondition(this, true,
				new BooleanParameterCondition(this, "bootstrap_data", true, true),
				new NonEqualTypeCondition(this, PARAMETER_PARTITIONING_MODE, PartitioningMode.getNames(),
						true, PartitioningMode.ATTRIBUTE.ordinal())));
		types.add(type);

		String clusterResourcesHelp = "The maximum cluster utilization that this operator may use.";
		// The old and new keys share the same help text, range and default. The version conditions
		// leave exactly one of each pair active for a given compatibility level.
		type = new ParameterTypeInt(PARAMETER_CLUSTER_RESOURCES_LIMIT, clusterResourcesHelp, 10, 100, 70, true);
		type.registerDependencyCondition(new BelowOrEqualOperatorVersionCondition(this, VERSION_OLD_MEMORY_PARAM_NAMES));
		types.add(type);

		type = new ParameterTypeInt(PARAMETER_CLUSTER_RESOURCES, clusterResourcesHelp, 10, 100, 70, true);
		type.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_OLD_MEMORY_PARAM_NAMES));
		types.add(type);

		// Sent to the resource policy under the driver-memory key in prepareSparkJobSubmission.
		types.add(new ParameterTypeInt("driver_memory_(MB)",
				"Amount of memory to use for the driver process in MB.",
				512, Integer.MAX_VALUE, 2048, true));

		String executorMemoryHelp = "Percentage of the memory of the largest node of the cluster that should be used at least by each executor. " +
				"Try increasing this parameter in case the process has memory issues but please also note that higher setting may reduce the number of executors allocated on heterogeneous clusters and so increase running time.";

		type = new ParameterTypeInt(PARAMETER_CLUSTER_MAX_NODE_MEMORY_PERCENTAGE, executorMemoryHelp, 10, 100, 50, true);
		type.registerDependencyCondition(new BelowOrEqualOperatorVersionCondition(this, VERSION_OLD_MEMORY_PARAM_NAMES));
		types.add(type);

		type = new ParameterTypeInt(PARAMETER_CLUSTER_EXECUTOR_MEMORY_PERCENTAGE, executorMemoryHelp, 10, 100, 50, true);
		type.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_OLD_MEMORY_PARAM_NAMES));
		types.add(type);

		String forceResourceCalculationHelp = "Forces gathering of statistics on the input data set to boost resource allocation heuristics. " +
				"By default, detailed statistics (e.g. expected partition size) are not calculated on data sets that do not exceed 10 MB, " +
				"because this overhead is not expected to gain enough improvement in resource allocation in those cases. " +
				"With this setting, however, you can force the calculation of these statistics on small input data sets as well. " +
				"This parameter is only considered if Spark Resource Allocation Policy is set to Static, Heuristic Configuration in the current Obsavo connection.";

		// The old/new pair is read in prepareSparkJobSubmission according to the compatibility
		// level.
		type = new ParameterTypeBoolean(PARAMETER_FORCE_INPUT_PREPROCESSING, forceResourceCalculationHelp, false, true);
		type.registerDependencyCondition(new BelowOrEqualOperatorVersionCondition(this, VERSION_OLD_MEMORY_PARAM_NAMES));
		types.add(type);

		type = new ParameterTypeBoolean(PARAMETER_FORCE_RESOURCE_CALCULATION, forceResourceCalculationHelp, false, true);
		type.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_OLD_MEMORY_PARAM_NAMES));
		types.add(type);

		return types;
	}


	@Override
	protected void checkParameters(HadoopExampleSet firstInputHes) throws UserError {
		super.checkParameters(firstInputHes);

		// Only a FIXED random count is known before the data is read. Other modes are checked
		// after counting in prepareSparkJobSubmission.
		if (!getParameterAsBoolean(PARAMETER_MERGE_OUTPUT) &&
				PartitioningMode.RANDOM.equals(PartitioningMode.getByName(getParameterAsString(PARAMETER_PARTITIONING_MODE))) &&
				PartitionSizing.FIXED.equals(PartitionSizing.getByName(getParameterAsString(PARAMETER_PARTITION_SIZING))) &&
				getParameterAsInt(PARAMETER_NUMBER_OF_PARTITIONS) > getParameterAsInt(PARAMETER_MAX_COLLECTION_SIZE)) {
			throw new UserError(this, "spark.pushdown.too_many_partitions",
					getParameterAsInt(PARAMETER_NUMBER_OF_PARTITIONS), getParameterAsInt(PARAMETER_MAX_COLLECTION_SIZE));
		}

		if (PartitioningMode.ATTRIBUTE.equals(PartitioningMode.getByName(getParameterAsString(PARAMETER_PARTITIONING_MODE)))) {
			String attrName = getParameterAsString(PARAMETER_PARTITIONING_ATTRIBUTE);
			// Attribute partitioning cannot proceed without input to look the attribute up in.
			if (firstInputHes == null) {
				throw new UserError(this, "spark.pushdown.missing_input_exa");
			}
			if (firstInputHes.attributes.findRoleByName(attrName) == null) {
				throw new UserError(this, 160, attrName);
			}
		}
	}


	@Override
	protected void setupSpecParams() throws UserError {
		pushdownParams.setParameter(ProcessPushdownParameter.NUMBER_OF_BOOTSTRAPS, getParameterAsInt(PARAMETER_NUMBER_OF_BOOTSTRAPS));
		pushdownParams.setParameter(ProcessPushdownParameter.PARTITIONING_MODE, getParameterAsString(PARAMETER_PARTITIONING_MODE));
		pushdownParams.setParameter(ProcessPushdownParameter.PARTITION_SIZING, getParameterAsString(PARAMETER_PARTITION_SIZING));
		pushdownParams.setParameter(ProcessPushdownParameter.NUMBER_OF_PARTITIONS, getParameterAsInt(PARAMETER_NUMBER_OF_PARTITIONS));
		pushdownParams.setParameter(ProcessPushdownParameter.PARTITION_SIZE, getParameterAsInt(PARAMETER_PARTITION_SIZE));
		pushdownParams.setParameter(ProcessPushdownParameter.PARTITIONING_ATTRIBUTE, getParameterAsString(PARAMETER_PARTITIONING_ATTRIBUTE));
		pushdownParams.setParameter(ProcessPushdownParameter.ADD_PARTITION_INDEX, getParameterAsBoolean(PARAMETER_ADD_PARTITION_INDEX));
		pushdownParams.setParameter(ProcessPushdownParameter.SET_PARTITION_MACRO, getParameterAsBoolean(PARAMETER_SET_MACRO));
		pushdownParams.setParameter(ProcessPushdownParameter.PARTITION_MACRO_NAME, getParameterAsString(PARAMETER_MACRO_NAME));
		pushdownParams.setParameter(ProcessPushdownParameter.PARTITION_MACRO_START_VALUE, getParameterAsInt(PARAMETER_MACRO_START_VALUE));
		pushdownParams.setParameter(ProcessPushdownParameter.MERGE_OUTPUT, getParameterAsBoolean(PARAMETER_MERGE_OUTPUT));
		pushdownParams.setParameter(ProcessPushdownParameter.RESOLVE_SCHEMA_CONFLICTS, getParameterAsBoolean(PARAMETER_RESOLVE_SCHEMA_CONFLICTS));
		pushdownParams.setParameter(ProcessPushdownParameter.SCHEMA_CONFLICT_RESOLUTION_MODE, getParameterAsString(PARAMETER_SCHEMA_CONFLICT_RESOLUTION_MODE));
		pushdownParams.setParameter(ProcessPushdownParameter.HANDLE_MISSING_ATTRIBUTES, getParameterAsString(PARAMETER_HANDLE_MISSING_ATTRIBUTES));
		pushdownParams.setParameter(ProcessPushdownParameter.MISSING_ATTRIBUTES_VALUE, getParameterAsString(PARAMETER_MISSING_ATTRIBUTES_VALUE));
		pushdownParams.setParameter(ProcessPushdownParameter.MAX_COLLECTION_SIZE, getParameterAsInt(PARAMETER_MAX_COLLECTION_SIZE));
		pushdownParams.setParameter(ProcessPushdownParameter.DISTRIBUTE_NOMINAL_MAPPINGS, getParameterAsBoolean(PARAMETER_DISTRIBUTE_NOMINAL_MAPPINGS));
	}


	@Override
	protected PortPairExtender createOutputExtender() {
		// Links each extra inner sink of subprocess 0 to an outer output port of the same index.
		return new ObsavoPortPairExtender("output",
				/* input ports */ getSubprocess(0).getInnerSinks(),
				/* output ports */ getOutputPorts(),
				false,
				true) {

			@Override
			protected MetaData transformMetaData(MetaData md) {
				MetaData transformed = super.transformMetaData(md);
				// Extra outputs are always delivered as collections, so an example set arriving
				// here is wrapped and a warning is added.
				if (md instanceof ExampleSetMetaData) {
					MultiNodePushdown.this.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING,
							MultiNodePushdown.this.getPortOwner(), "type_not_recommended", "large ExampleSet", "first output"));
					return new CollectionMetaData(transformed.clone());
				}
				return transformed;
			}
		};
	}


	@Override
	protected void deliverExaOutput(ProcessOutputTO poto, TempHDFSDirectory outputDirectory) throws OperatorException {
		// A merged output uses the inherited single-table delivery. Otherwise one Hive table is
		// built per partition and a collection is delivered.
		if (getParameterAsBoolean(PARAMETER_MERGE_OUTPUT)) {
			super.deliverExaOutput(poto, outputDirectory);

		} else {
			int i = 0;
			List<HadoopExampleSet> outputHesList = new ArrayList<>();

			// When the inner sink is not connected, nothing is delivered on the example set
			// output.
			if (exampleSetInnerSink.isConnected()) {
				// The i-th entry visited is loaded from file part-i, so the iteration order of
				// getPartitionToAMD must match the numbering of the part files.
				for (Map.Entry<String, ArrayList<PushdownOutputAttributeMetaData>> entry : poto.getPartitionToAMD().entrySet()) {
					String partitionId = entry.getKey();
					List<PushdownOutputAttributeMetaData> amdList = entry.getValue();
					// The partition's column metadata becomes the schema of its own table, which
					// allows partitions to differ in schema.
					Map<Attribute, String> attributesWithRole = getAttributesWithRole(amdList);

					// Delete non-data files. For instance, "SUCCESS".
					outputDirectory.cleanNonDataFiles();
					// A failure to set permissions is only logged, and loading proceeds.
					try {
						outputDirectory.setPermission();
					} catch (IOException e) {
						LogService.getRoot().fine("Could not set permissions (rwxrwxrwx) for directory: " + outputDirectory.getFullPath());
					}

					String newOutputTableName = getTempTableName();
					// The table's text format (fields split by \001, backslash escaping) must
					// match the layout of the part files that the next statement moves into it.
					HadoopExampleSetFactory.createHiveTable(getHiveHandler(), newOutputTableName, attributesWithRole, false,
							"ROW FORMAT DELIMITED FIELDS TERMINATED BY '\\001' escaped by '\\\\' STORED AS " + FileFormatHive.TEXTFILE.toString());
					// Zero-pads the index to five digits. Example: i = 3 gives "part-00003".
					String partitionFile = "part-" + String.format("%1$05d", i);
					i++;
					getHiveHandler().runFastScript(null, false, "LOAD DATA INPATH '?' INTO TABLE ?",
							outputDirectory.getFullPath() + partitionFile, newOutputTableName);

					try {
						// Wraps the freshly loaded table as an example set and clears its
						// inherited UDF dependencies and cost.
						HadoopExampleSet hes = HadoopExampleSetFactory.getHiveTable(getHiveHandler(), newOutputTableName, true, null, null);
						hes.resetUdfDependencies();
						hes.resetOperatorCost();

						// breakpoint after this operator
						if (isRunning() && hasBreakpoint(1)) {
							try {
								hes.explore(this);
							} catch (HiveTableException e) {
								LogService.getRoot().fine("Could not explore " + HadoopExampleSet.getTableName(hes));
								throw new UserError(this, 1008, HadoopExampleSet.getTableName(hes));
							}
						}
						// Scans every operator's input ports for the one receiving this output. If
						// that operator has a breakpoint before it (index 0), the table is
						// explored too.
						if (isRunning() && exampleSetOutput.isConnected()) {
							InputPort inputPort = exampleSetOutput.getDestination();
							for (Operator o : getProcess().getAllOperators()) {
								for (InputPort ip : o.getInputPorts().getAllPorts()) {
									// breakpoint before the receiving operator
									if (inputPort == ip && o.hasBreakpoint(0)) {
										try {
											hes.explore(this);
										} catch (HiveTableException e) {
											LogService.getRoot().fine("Could not explore " + HadoopExampleSet.getTableName(hes));
											throw new UserError(this, 1008, HadoopExampleSet.getTableName(hes));
										}
									}
								}
							}
						}

						// Tags the table with its partition id so that the collection entries can
						// be told apart.
						hes.getAnnotations().put("Partition", partitionId);
						outputHesList.add(hes);


					} catch (HiveTableException e) {
						// Any table-handling failure is reported with the generated table name.
						throw new UserError(this, 1006, newOutputTableName);
					}
				}
				IOObjectCollection<HadoopExampleSet> collection = new IOObjectCollection<>(outputHesList);
				exampleSetOutput.deliver(collection);
			}
		}
	}


	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		try {
			if (!getParameterAsBoolean(PARAMETER_MERGE_OUTPUT) &&
					PartitioningMode.RANDOM.equals(PartitioningMode.getByName(getParameterAsString(PARAMETER_PARTITIONING_MODE))) &&
					PartitionSizing.FIXED.equals(PartitionSizing.getByName(getParameterAsString(PARAMETER_PARTITION_SIZING))) &&
					getParameterAsInt(PARAMETER_NUMBER_OF_PARTITIONS) > getParameterAsInt(PARAMETER_MAX_COLLECTION_SIZE)
			) {
				List<QuickFix> fixes = new ArrayList<>();
				fixes.add(new ParameterSettingQuickFix(this, PARAMETER_NUMBER_OF_PARTITIONS, null, "set_optional_parameter",
						PARAMETER_NUMBER_OF_PARTITIONS));
				fixes.add(new ParameterSettingQuickFix(this, PARAMETER_MAX_COLLECTION_SIZE, null, "set_optional_parameter",
						PARAMETER_MAX_COLLECTION_SIZE));
				addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), fixes,
						"too_many_partitions",
						getParameterAsInt(PARAMETER_NUMBER_OF_PARTITIONS), getParameterAsInt(PARAMETER_MAX_COLLECTION_SIZE)));
			}
		} catch (UndefinedParameterError e) {
			// ignore
		}
	}

	@Override
	protected boolean isExaOutputConnected() {
		return exampleSetInnerSink.isConnected();
	}


	@Override
	protected boolean deliverIfPossible() {
		return false;
	}


	@Override
	protected void handleUnknownRunnerError() throws UserError {
		if (PartitioningMode.ATTRIBUTE.equals(PartitioningMode.getByName(getParameterAsString(PARAMETER_PARTITIONING_MODE)))
				|| (getParameterAsBoolean(PARAMETER_RESOLVE_SCHEMA_CONFLICTS)
				&& SchemaConflictResolutionMode.CACHE_ON_DISK.equals(SchemaConflictResolutionMode.getByName(getParameterAsString(PARAMETER_SCHEMA_CONFLICT_RESOLUTION_MODE))))
		) {
			if (getParameterAsBoolean("use_memory_monitor")) {
				throw new UserError(this, "spark.pushdown.listener_bus_error");
			}
		}
		super.handleUnknownRunnerError();
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		return (OperatorVersion[]) ArrayUtils.add(super.getIncompatibleVersionChanges(), VERSION_OLD_MEMORY_PARAM_NAMES);
	}

}
