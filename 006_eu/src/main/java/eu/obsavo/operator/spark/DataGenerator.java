/*
 * Generates a synthetic example set with a Spark job and exposes it as a Hive-backed
 * HadoopExampleSet. At design time, a metadata rule describes the output from the parameters, and
 * performAdditionalChecks flags target functions that need more attributes than configured. doWork
 * validates the same parameters again, packs them into a transfer object and starts a monitoring
 * thread before submitting the job. On success it creates a Hive table with columns att1..attN
 * plus label and loads the job's output into it. The cached metadata is rebuilt only after a
 * parameter change marks it dirty.
 */
package eu.obsavo.operator.spark;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.MetaDataError;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.AboveOperatorVersionCondition;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.math.container.Range;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.spark.GenerateDataFunction;
import eu.obsavo.spark.SparkJobResult;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.spark.SparkVersion;
import eu.obsavo.transfer.parameter.CommonParameter;
import eu.obsavo.transfer.parameter.GenerateDataParameter;
import eu.obsavo.transfer.parameter.ParameterTransferObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

/**
 * Generates big data example set using a Spark job.
 *
 */
public class DataGenerator extends ObsavoOperator {

	/**
	 * Receives the generated set in doWork and the predicted metadata in the transformation rule.
	 */
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");

	public static final String PARAMETER_TARGET_FUNCTION = "target_function";
	public static final String PARAMETER_NUMBER_EXAMPLES = "number_examples";
	public static final String PARAMETER_NUMBER_OF_ATTRIBUTES = "number_of_attributes";
	private static final String PARAMETER_ATTRIBUTES_LOWER_BOUND = "attributes_lower_bound";
	private static final String PARAMETER_ATTRIBUTES_UPPER_BOUND = "attributes_upper_bound";
	private static final String PARAMETER_NUMBER_OF_PARTITIONS = "number_of_partitions";

	/**
	 * Category values are the enum constants' toString strings in declaration order;
	 * getParameterAsFunction upper-cases the chosen string and passes it to valueOf, so each
	 * string must equal its constant name once upper-cased.
	 */
	private static final String[] FUNCTION_NAMES = Stream.of(GenerateDataFunction.values()).map(Object::toString).toArray(String[]::new);

	/**
	 * At compatibility level 7.3.1 or lower, partitions are sent as -1, file_format defaults to
	 * PARQUET and the partition parameter is hidden.
	 */
	public static final OperatorVersion VERSION_NO_PARTITIONING = new OperatorVersion(7,3,1);

	/** Cached data needed for updating output meta data */
	private boolean cacheDirty = true;
	/**
	 * Both fields are written only inside the transformation rule and are reused until an observed
	 * parameter change sets cacheDirty again.
	 */
	private MetaData cachedMetaData;
	private MetaDataError cachedError;


	public DataGenerator(OperatorDescription description) {
		super(description);

		// The rule runs on every metadata pass but recomputes only when cacheDirty is set;
		// otherwise it redelivers the cached result.
		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				if (cacheDirty) {
					try {
						// The error is cleared before rebuilding because getGeneratedMetaData may
						// store a bound warning in it, which must survive the rebuild.
						cachedError = null;
						cachedMetaData = getGeneratedMetaData();
					} catch (OperatorException e) {
						// On a parameter error, plain HadoopExampleSet metadata is still
						// delivered, so the output type stays known downstream, and a warning
						// carries the message.
						cachedMetaData = new MetaData(HadoopExampleSet.class);
						String msg = e.getMessage();
						// Some exceptions carry no message, so toString is used to keep the
						// warning informative.
						if (msg == null || msg.length() == 0) {
							msg = e.toString();
						}
						cachedError = new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, exampleSetOutput, "cannot_create_exampleset_metadata", msg);
					}
					if (cachedMetaData != null) {
						cachedMetaData.addToHistory(exampleSetOutput);
					}
					cacheDirty = false;
				}
				// Runs on every pass, including when the cache is reused, so the port always
				// receives metadata and any stored error.
				exampleSetOutput.deliverMD(cachedMetaData);
				if (cachedError != null) {
					exampleSetOutput.addError(cachedError);
				}
			}


			// Describes the label column and then att1..attN, matching the names doWork gives the
			// Hive columns. Example: 2 attributes with bounds -10 and 10 give label, att1 and
			// att2, with the att columns ranging over [-10, 10].
			private MetaData getGeneratedMetaData() throws UndefinedParameterError {
				double lowerBound = getParameterAsDouble(PARAMETER_ATTRIBUTES_LOWER_BOUND);
				double upperBound = getParameterAsDouble(PARAMETER_ATTRIBUTES_UPPER_BOUND);

				// Reversed bounds only produce a warning here and the metadata is still built;
				// doWork rejects them with an error.
				if (upperBound < lowerBound) {
					cachedError = new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, exampleSetOutput, "upper_smaller_than_lower", new Object[]{lowerBound, upperBound});
				}

				// meta data
				ExampleSetMetaData emd = new ExampleSetMetaData();
				AttributeMetaData amd = new AttributeMetaData("label", Ontology.REAL, "label");
				// The label's values are not derived from the bounds, so only an unbounded
				// superset range is stated.
				amd.setValueRange(new Range(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY), SetRelation.SUBSET);
				emd.addAttribute(amd);
				for (int i = 0; i < getParameterAsInt(PARAMETER_NUMBER_OF_ATTRIBUTES); i++) {
					amd = new AttributeMetaData("att" + (i + 1), Ontology.REAL);
					amd.setValueRange(new Range(lowerBound, upperBound), SetRelation.EQUAL);
					emd.addAttribute(amd);
				}
				emd.setNumberOfExamples(getParameterAsInt(PARAMETER_NUMBER_EXAMPLES));

				// The generic example-set metadata is converted to Hadoop example-set metadata
				// before it is delivered.
				HadoopExampleSetMetaData hesmd = castToHesMD(emd);

				return hesmd;
			}
		});

		observeParameters();
	}


	/**
	 * Any parameter change marks the cached metadata stale. The observer is added first, so the
	 * flag is set before other observers react.
	 */
	private void observeParameters() {
		getParameters().addObserverAsFirst(new Observer<String>() {

			@Override
			public void update(Observable<String> observable, String arg) {
				cacheDirty = true;
			}
		}, false);
	}


	@Override
	public boolean producesOutput(Class<? extends IOObject> outputClass) {
		return isHadoopExampleSet(outputClass);
	}


	/**
	 * Design-time counterpart of the attribute-count checks in doWork. Example: a function in
	 * func2Args with number_of_attributes 1 yields an error with a quick fix that sets the
	 * parameter to 2.
	 */
	@Override
	public void performAdditionalChecks() {
		checkNestUsage(this);
		SparkTools.checkSparkVersionDesignTime(this, SparkVersion.get30AndAbove());

		List<QuickFix> quickFixes = new ArrayList<>();
		try {
			GenerateDataFunction func = getParameterAsFunction(PARAMETER_TARGET_FUNCTION);
			int numberOfAttrs = getParameterAsInt(PARAMETER_NUMBER_OF_ATTRIBUTES);
			if (GenerateDataFunction.func2Args.contains(func) && numberOfAttrs < 2) {
				quickFixes.add(new ParameterSettingQuickFix(this, PARAMETER_NUMBER_OF_ATTRIBUTES, String.valueOf(2)));
				this.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, this.getPortOwner(), quickFixes,
						"example_set_generator.too_few_attributes", func, 2));

			}
			if (GenerateDataFunction.func3Args.contains(func) && numberOfAttrs < 3) {
				quickFixes.add(new ParameterSettingQuickFix(this, PARAMETER_NUMBER_OF_ATTRIBUTES, String.valueOf(3)));
				this.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, this.getPortOwner(), quickFixes,
						"example_set_generator.too_few_attributes", func, 3));
			}
		} catch (UndefinedParameterError e) {
			// undefined parameters are not checked here
		}
	}


	/**
	 * Steps run in a fixed order: version check, parameter validation, monitor start, job
	 * submission, then table creation. The Hive table is created only when the output port is
	 * connected.
	 */
	@Override
	public void doWork() throws OperatorException {
		SparkTools.checkSparkVersionRuntime(this, SparkVersion.get30AndAbove());

		// hdfs handling
		TempHDFSDirectory outputDirectory = getTempHdfsDirectory();
		// The job writes its data to one temp directory and any exceptions to the other; the
		// failure branch reads the second.
		TempHDFSDirectory exceptionDirectory = getTempHdfsDirectory();

		// Read parameters
		ParameterTransferObject<GenerateDataParameter> pto = new ParameterTransferObject<>();
		// The category index is used as a FileFormat ordinal, so SparkTools.DATAFORMATS and
		// FileFormat must list formats in the same order.
		CommonParameter.FileFormat outputFileFormat = CommonParameter.FileFormat.values()[getParameterAsInt("file_format")];
		int numberOfExamples = getParameterAsInt(PARAMETER_NUMBER_EXAMPLES);
		int numberOfAttributes = getParameterAsInt(PARAMETER_NUMBER_OF_ATTRIBUTES);
		GenerateDataFunction function = getParameterAsFunction(PARAMETER_TARGET_FUNCTION);
		double lowerBound = getParameterAsDouble(PARAMETER_ATTRIBUTES_LOWER_BOUND);
		double upperBound = getParameterAsDouble(PARAMETER_ATTRIBUTES_UPPER_BOUND);
		if (upperBound < lowerBound) {
			throw new UserError(this, 226, new Object[]{lowerBound, upperBound});
		}
		// The job receives a range and an offset instead of two bounds. Example: bounds -10 and 10
		// give range 20 and offset -10.
		double range = upperBound - lowerBound;

		// Repeats the design-time checks, because a process can run without those checks having
		// blocked it.
		if (GenerateDataFunction.func2Args.contains(function) && numberOfAttributes < 2) {
			throw new UserError(this, 918, function, "needs at least 2 attributes!");
		}
		if (GenerateDataFunction.func3Args.contains(function) && numberOfAttributes < 3) {
			throw new UserError(this, 918, function, "needs at least 3 attributes!");
		}

		// Set parameters
		pto.setParameter(GenerateDataParameter.OUTPUT_FORMAT, outputFileFormat.name());
		pto.setParameter(GenerateDataParameter.OUTPUT_DIR, outputDirectory.getFullPath());
		pto.setParameter(GenerateDataParameter.EX_DIR, exceptionDirectory.getFullPath());
		pto.setParameter(GenerateDataParameter.NR_OF_EXAMPLES, numberOfExamples);
		pto.setParameter(GenerateDataParameter.NR_OF_ATTRS, numberOfAttributes);
		pto.setParameter(GenerateDataParameter.LABELGEN_FUNCTION, function.name());
		pto.setParameter(GenerateDataParameter.RANGE, range);
		pto.setParameter(GenerateDataParameter.OFFSET, lowerBound);

		int partitions;
		// Per the parameter's description, 0 means executors times cores and -1 means Spark's
		// default partitioning; old compatibility levels always send -1.
		if (getCompatibilityLevel().isAtMost(VERSION_NO_PARTITIONING)) {
			partitions = -1;
		} else {
			partitions = getParameterAsInt(PARAMETER_NUMBER_OF_PARTITIONS);
		}
		pto.setParameter(GenerateDataParameter.NUMBER_OF_PARTITIONS, partitions);

		// Create low level queues for communication between client operator and client service
		final ConcurrentLinkedQueue<String> messageQueue = new ConcurrentLinkedQueue<>();
		final ConcurrentLinkedQueue<String> commandQueue = new ConcurrentLinkedQueue<>();

		// Start monitoring thread in the background
		try {
			SparkTools.startMonitoringThread(this, messageQueue, commandQueue, true);
		} catch (OperationKilledException e) {
			throw new ProcessStoppedException(this);
		}
		// Honors a stop request made after the monitor starts and before the job is submitted.
		checkForStop();

		// Submit job to run
		SparkTools.SparkFinalState finalState = SparkTools.SparkFinalState.FAILED;
		try {
			Map<String, String> specialProps = new HashMap<>();
			// Spark's validateOutputSpecs set to false stops Spark from rejecting an output
			// location that already exists.
			specialProps.put("spark.hadoop.validateOutputSpecs", "false");
			SparkJobResult result = getSparkHandler().runSpark(this,  this, SparkOperation.GenerateData, messageQueue, commandQueue, specialProps, pto, null);
			finalState = result.getFinalState();
		} catch (IOException e) {
			throw ObsavoTools.formattedOperatorException("The Spark job could not be submitted.", e);
		}

		// Generate output: Hive Table
		Map<Attribute, String> attributesWithRole = new LinkedHashMap<>();
		// The LinkedHashMap keeps insertion order, so the Hive columns are att1..attN followed by
		// label, which carries the label role.
		if (finalState.equals(SparkTools.SparkFinalState.SUCCEEDED)) {
			// fail if the job wrote no output
			if (!getMapReduceHDFSHandler().exists(outputDirectory.getFullPath())) {
				throw new UserError(this, "spark.datagenerator.output_missing");
			}

			for (int i = 1; i <= numberOfAttributes; i++) {
				Attribute a = AttributeFactory.createAttribute("att" + i, Ontology.REAL);
				attributesWithRole.put(a, null);
			}
			attributesWithRole.put(AttributeFactory.createAttribute("label", Ontology.REAL), Attributes.LABEL_NAME);
		} else {
			// Failure handling reads the exception directory. An IOException raised there is
			// reported as error 1504 when it has a message and as 1503 when it does not.
			try {
				SparkTools.handleSparkFailure(this, finalState, exceptionDirectory);
				checkForOperationStop();
			} catch (IOException e) {
				// Something went wrong with the handling of the exceptions
				if (e.getMessage() != null) {
					throw new UserError(this, 1504, ObsavoTools.formatOperatorExceptionMessage(null, e));
				} else {
					throw new UserError(this, 1503);
				}
			}
		}

		// Generate other output
		if (exampleSetOutput.isConnected()) {
			String newOutputTableName = getTempTableName();
			// TEXTFILE maps to the Hive TEXTFILE storage clause, and any other format maps to
			// PARQUET.
			HadoopExampleSetFactory.createHiveTable(getHiveHandler(), newOutputTableName, attributesWithRole, false, "STORED AS " + (outputFileFormat.equals(CommonParameter.FileFormat.TEXTFILE) ? FileFormatHive.TEXTFILE.toString() : FileFormatHive.PARQUET.toString()));

			// Generate output
			outputDirectory.loadDataIntoHive(getHiveHandler(), newOutputTableName, true, true);

			createExampleSet(exampleSetOutput, newOutputTableName, null, true, null, null, null, null, null);
		}
	}


	/**
	 * The file_format default depends on compatibility level: PARQUET up to 7.3.1, TEXTFILE above
	 * it.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Data storage
		ParameterType type = new ParameterTypeCategory("file_format", "The storage format of the generated HadoopExampleSet.", SparkTools.DATAFORMATS,
				getCompatibilityLevel().isAtMost(VERSION_NO_PARTITIONING) ? CommonParameter.FileFormat.PARQUET.ordinal() : CommonParameter.FileFormat.TEXTFILE.ordinal(),
						true);
		types.add(type);

		// Random data settings
		type = new ParameterTypeCategory(PARAMETER_TARGET_FUNCTION, "Specifies the target function of this example set.", FUNCTION_NAMES, 0);
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeInt(PARAMETER_NUMBER_EXAMPLES, "The number of generated examples.", 1, Integer.MAX_VALUE, 100);
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeInt(PARAMETER_NUMBER_OF_ATTRIBUTES, "The number of attributes.", 1, Integer.MAX_VALUE, 5);
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeDouble(PARAMETER_ATTRIBUTES_LOWER_BOUND, "The minimum value for the attributes.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, -10.0d);
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeDouble(PARAMETER_ATTRIBUTES_UPPER_BOUND, "The maximum value for the attributes.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 10.0d);
		type.setExpert(false);
		types.add(type);

		// Advanced
		type = new ParameterTypeInt(PARAMETER_NUMBER_OF_PARTITIONS,
				"The number of partitions in the output HadoopExampleSet. "
				+ "If it is set to 0 (default value), then the number of partitions is (number of executors)*(number of executor cores), which results in the best performance for this operator. "
				+ "You can disable this and use Spark's default number of partitions by setting the parameter to -1.",
				-1, Integer.MAX_VALUE, 0, true);
		// The partition parameter is shown only above 7.3.1, matching the compatibility branch in
		// doWork.
		type.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_NO_PARTITIONING));
		types.add(type);
		return types;
	}


	@Override
	public int getCost() {
		return 1;
	}


	/**
	 * valueOf throws IllegalArgumentException when the upper-cased string names no constant.
	 */
	private GenerateDataFunction getParameterAsFunction(String key) throws UndefinedParameterError {
		return GenerateDataFunction.valueOf(getParameterAsString(key).toUpperCase());
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Declaring 7.3.1 makes processes saved at or below that level keep the unpartitioned
		// behavior.
		return new OperatorVersion[]{VERSION_NO_PARTITIONING};
	}
}
