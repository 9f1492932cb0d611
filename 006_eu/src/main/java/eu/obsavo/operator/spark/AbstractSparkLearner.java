/*
 * Runs a Spark training job on a Hive-backed example set and turns the job's JSON output into a
 * model, and can also build a scored example set from the job's output. learn follows a fixed
 * order. It builds the common job parameters, which may rewrite the input table as Text or Parquet
 * and describes every column. It then gets the algorithm parameters from the subclass and starts a
 * monitoring thread that shares a message queue and a command queue with the Spark handler. After
 * the job runs, it reads the model output directory. Subclasses supply the preconditions, the
 * parameter setup, the metadata of any new output columns and the conversion from the transfer
 * object to a model.
 */
package eu.obsavo.operator.spark;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.hive.HiveTableExtendedMetaData;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.modeling.prediction.ObsavoAbstractLearner;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.operator.ports.metadata.HivePassThroughRule;
import eu.obsavo.spark.SparkJobResult;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.spark.SparkVersion;
import eu.obsavo.transfer.MTOConverter;
import eu.obsavo.transfer.TransferObject;
import eu.obsavo.transfer.model.ModelTransferObject;
import eu.obsavo.transfer.parameter.CommonParameter;
import eu.obsavo.transfer.parameter.ParameterTransferObject;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * P is the enum of algorithm parameter keys, T is the transfer-object class parsed from the job's
 * JSON output, and M is the resulting model. The reflective lookups below read them by position 0,
 * 1 and 2 from the runtime class's generic superclass.
 */
public abstract class AbstractSparkLearner<P extends Enum<P> & ParameterTransferObject.ParameterKey, T extends ModelTransferObject, M extends AbstractModel>
		extends ObsavoAbstractLearner<M> {

	/**
	 * Created with the name from getCustomOutputExampleSetPortName, which may be null for learners
	 * that keep the original example set.
	 */
	protected OutputPort exampleSetOutput;
	private final SparkOperation sparkOperation;
	/**
	 * Operators whose compatibility level is at most this version default file_format to Parquet,
	 * and newer ones default to Text.
	 */
	public static final OperatorVersion DEFAULT_INPUTFORMAT_CHANGED = new OperatorVersion(7, 3, 1);

	protected AbstractSparkLearner(OperatorDescription description, SparkOperation sparkOperation) {
		super(description);

		// keepOriginalExampleSet and getCustomOutputExampleSetPortName run here, inside the base
		// constructor, so subclass overrides must not rely on subclass fields that are not yet
		// initialized.
		exampleSetOutput = getOutputPorts().createPort(getCustomOutputExampleSetPortName(), !keepOriginalExampleSet());
		this.sparkOperation = sparkOperation;

		if (!keepOriginalExampleSet()) {
			// At design time the output metadata is the input metadata plus the attributes from
			// defineNewAttributes, which matches the Hive table that
			// createOutputExampleSetFromSparkResult builds at run time.
			getTransformer().addRule(new HivePassThroughRule(exampleSetInput, exampleSetOutput, false) {
				@Override
				public HadoopExampleSetMetaData modifyHesMD(HadoopExampleSetMetaData metaData) {
					metaData.addAllAttributes(defineNewAttributes());
					return metaData;
				}
			});
		}
	}

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		// Rejects, at design time, connections whose Spark version is below 3.0; learn repeats the
		// same check at run time.
		SparkTools.checkSparkVersionDesignTime(this, SparkVersion.get30AndAbove());
	}

	@Override
	public M learn(HadoopExampleSet inputHes) throws OperatorException {
		SparkTools.checkSparkVersionRuntime(this, SparkVersion.get30AndAbove());

		// Stops here if the process was halted, before any HDFS directory is allocated or any
		// input is materialized.
		checkForStop();

		// Model and scored rows go to separate directories because getModel concatenates every
		// data line of the model directory into one JSON document.
		TempHDFSDirectory sparkModelOutputDirectory = getTempHdfsDirectory();
		TempHDFSDirectory sparkExampleSetOutputDirectory = getTempHdfsDirectory();

		// Checks that the input has attributes, calls checkPreconditions and may materialize the
		// input table, so invalid input fails before the job is submitted.
		ParameterTransferObject<CommonParameter> commonParams = setupCommonParams(inputHes, sparkModelOutputDirectory,
				sparkExampleSetOutputDirectory);
		ParameterTransferObject<P> params = setupAlgorithmParams(inputHes);

		// Both queues are shared between this thread, the monitoring thread and the Spark handler,
		// which is why they are concurrent queues.
		ConcurrentLinkedQueue<String> messageQueue = new ConcurrentLinkedQueue<>();
		ConcurrentLinkedQueue<String> commandQueue = new ConcurrentLinkedQueue<>();
		startMonitoringThread(messageQueue, commandQueue);

		SparkTools.SparkFinalState finalState;
		try {
			// Passes Hive-version-specific Spark properties along with both parameter objects. An
			// IOException during submission becomes an operator error, whereas a job that runs but
			// fails shows up only in finalState.
			SparkJobResult result = getSparkHandler().runSpark(this, this, sparkOperation, messageQueue, commandQueue,
					SparkTools.getSpecialSparkPropsForHiveVersion(
							getHadoopContext().getHiveConfiguration().getHiveVersion()),
					commonParams, params);
			finalState = result.getFinalState();
		} catch (IOException e) {
			throw ObsavoTools.formattedOperatorException("Unable to run the Spark job.", e);
		}

		// The scored example set is built only after a succeeded job; on failure the port stays
		// unset and getModel reports the error.
		if (finalState == SparkTools.SparkFinalState.SUCCEEDED && !keepOriginalExampleSet()) {
			createOutputExampleSetFromSparkResult(inputHes, sparkExampleSetOutputDirectory);
		}

		// Logs the messages left over once the job ends, before getModel, so they appear even when
		// getModel throws for a failed job.
		while (!messageQueue.isEmpty()) {
			logSparkMessage(this, messageQueue.remove());
		}

		try {
			// getModel returns null for learners whose job produces no model output, and
			// postProcessModel then receives that null.
			M model = getModel(inputHes, sparkModelOutputDirectory, finalState);
			postProcessModel(model, inputHes);
			return model;
		} catch (IOException e) {
			throw new OperatorException("Could not convert Spark model to SolreVex model!", e);
		}
	}

	/**
	 * Fills the {@link #exampleSetOutput} port with data. The example set should contain the attributes and roles
	 * defined in the returned metadata of {@link #defineNewAttributes()} and also the original attributes from the
	 * input.
	 *
	 * This is called from the {@link #learn} method if the Spark job finished successfully and
	 * {@link #keepOriginalExampleSet()} is {@code false}.
	 *
	 * @param inputHes
	 *            The input example set.
	 * @param sparkExampleSetOutputDirectory
	 *            The output of the Spark job, the example set that was predicted.
	 * @throws OperatorException
	 *             In case of failure.
	 */
	protected void createOutputExampleSetFromSparkResult(HadoopExampleSet inputHes,
			TempHDFSDirectory sparkExampleSetOutputDirectory) throws OperatorException {
		// The temporary table holds the input columns followed by the new attributes. It is
		// declared as a Text table so the job's text output can be loaded into it directly.
		String tempTableName = getTempTableName();

		Map<Attribute, String> attributesWithRole = collectSparkJobOutputExampleSetAttributesWithRoles(inputHes);
		HadoopExampleSetFactory.createHiveTable(getHiveHandler(), tempTableName, attributesWithRole, false,
				"STORED AS " + CommonParameter.FileFormat.TEXTFILE.toString());
		sparkExampleSetOutputDirectory.loadDataIntoHive(getHiveHandler(), tempTableName, false, true);

		// collectNewAttributeTypesByName gives createExampleSet the value type of each new column
		// by name.
		createExampleSet(exampleSetOutput, tempTableName, inputHes, true, null, null,
				collectNewAttributeTypesByName(), null, null);
	}

	/**
	 * Keeps the order returned by defineNewAttributes; if a name appears twice, the later entry's
	 * type overwrites the earlier one.
	 */
	private Map<String, String> collectNewAttributeTypesByName() {
		List<AttributeMetaData> newAttributes = defineNewAttributes();
		Map<String, String> newAttributeTypesByName = new LinkedHashMap<>();
		for (AttributeMetaData attribute : newAttributes) {
			newAttributeTypesByName.put(attribute.getName(), attribute.getValueTypeName());
		}
		return newAttributeTypesByName;
	}

	/**
	 * Column order must match the Spark output: first the input attributes in allAttributes order,
	 * then the new attributes, kept in that order by the LinkedHashMap.
	 */
	protected Map<Attribute, String> collectSparkJobOutputExampleSetAttributesWithRoles(HadoopExampleSet inputHes) {
		Map<Attribute, String> attributesWithRole = new LinkedHashMap<>();
		attributesWithRole.putAll(collectInputAttributeRoles(inputHes));
		List<AttributeMetaData> newAttributes = defineNewAttributes();

		for (AttributeMetaData newAttribute : newAttributes) {
			// The attribute is created fresh from its name and value type; only the role string is
			// taken from the metadata.
			Attribute clusterAttribute = AttributeFactory.createAttribute(newAttribute.getName(),
					newAttribute.getValueType());
			attributesWithRole.put(clusterAttribute, newAttribute.getRole());
		}
		return attributesWithRole;
	}

	private Map<Attribute, String> collectInputAttributeRoles(HadoopExampleSet inputHes) {
		Attributes attributes = inputHes.getAttributes();
		Map<Attribute, String> inputAttributesWithRole = new LinkedHashMap<>();
		Iterator<Attribute> allAttributesIterator = attributes.allAttributes();
		while (allAttributesIterator.hasNext()) {
			Attribute attribute = allAttributesIterator.next();
			// Both regular and special input attributes are recorded, each with the special name
			// of its role.
			inputAttributesWithRole.put(attribute, attributes.getRole(attribute).getSpecialName());
		}
		return inputAttributesWithRole;
	}

	/**
	 * Define meta data for new attributes of example set output. If no new attributes have to be added, return an
	 * empty list.
	 *
	 * Note that the Hive table will be created according to the metadata together with the original attributes, and
	 * the text output of the Spark job is loaded into this table.
	 *
	 * @return The metadata of new attributes.
	 */
	protected abstract List<AttributeMetaData> defineNewAttributes();

	/**
	 * Postprocess the model by adding additional data from the input if any.
	 *
	 * @param model
	 *            The model generated by the Spark job and converted to SolreVex format by
	 *            {@link #convertModelFromMTO(ModelTransferObject, HadoopExampleSet)}.
	 * @param inputHes
	 *            The input of the operator.
	 */
	protected abstract void postProcessModel(M model, HadoopExampleSet inputHes);

	/**
	 * @return The map of Spark properties that should be overridden with information from the operator.
	 */
	protected Map<String, String> getOperatorSpecificProperties() {
		// The default is an empty map, so subclasses that do not override this contribute no
		// properties.
		return new HashMap<>();
	}

	/**
	 * Configures the algorithm specific parameters of the Spark job based on the parameters of the operator.
	 *
	 * @param inputHes
	 *            The input of the operator.
	 * @throws OperatorException
	 *             In case of failure.
	 */
	protected abstract ParameterTransferObject<P> setupAlgorithmParams(HadoopExampleSet inputHes)
			throws OperatorException;

	/**
	 * @return the name of output example set port if the {@link #keepOriginalExampleSet()} is {@code false}, null
	 *         otherwise.
	 */
	protected abstract String getCustomOutputExampleSetPortName();

	protected ParameterTransferObject<CommonParameter> setupCommonParams(HadoopExampleSet inputHes,
			TempHDFSDirectory modelOutputDirectory, TempHDFSDirectory exampleSetOutputFolder) throws OperatorException {
		// Error 106 is raised for an input with no attributes at all, before any check or
		// materialization.
		if (inputHes.getAttributes().size() == 0) {
			throw new UserError(this, 106);
		}

		checkPreconditions(inputHes);

		// materialize in selected file format if not already a Text or Parquet table
		CommonParameter.FileFormat fileFormat = materializeSparkInputTable(inputHes);

		// get Hive metadata
		String fieldSeparator;
		String nullString;
		HiveTableExtendedMetaData tableExtendedMetaData;
		try {
			// Separator and null string are read after materialization, so they describe the table
			// that Spark will actually read.
			tableExtendedMetaData = getHiveHandler().getTableExtendedMetaData(HadoopExampleSet.getTableName(inputHes));
		} catch (HiveTableException e2) {
			throw new OperatorException("Can't get Hive table metadata!");
		}
		fieldSeparator = tableExtendedMetaData.getFieldSeparator();
		nullString = tableExtendedMetaData.getNullString();

		// collect common parameters for the Spark job
		ParameterTransferObject<CommonParameter> commonParams = new ParameterTransferObject<>();

		// The input path comes from the example set after materialization, so it points at the
		// Text or Parquet data.
		commonParams.setParameter(CommonParameter.INPUT_DIR, inputHes.getSparkInputPathSpecification());
		commonParams.setParameter(CommonParameter.MODEL_OUTPUT_DIR, modelOutputDirectory.getFullPath());
		commonParams.setParameter(CommonParameter.EXAMPLE_SET_OUTPUT_DIR, exampleSetOutputFolder.getFullPath());
		commonParams.setParameter(CommonParameter.INPUT_FORMAT, fileFormat.name());
		commonParams.setParameter(CommonParameter.FIELD_SEPARATOR, fieldSeparator);
		commonParams.setParameter(CommonParameter.SPARK_VERSION,
				getHiveHandler().getConnectionEntry().getSparkVersion().name());
		commonParams.setParameter(CommonParameter.NULL_STRING, nullString);
		Map<String, String> columnTypes;
		try {
			columnTypes = getHiveHandler().getColumnTypes(HadoopExampleSet.getTableName(inputHes));
		} catch (HiveTableException e1) {
			throw new OperatorException("Could not get Hive table metadata: " + e1.toString());
		}
		// Every per-column array uses the key order of getColumnTypes as its index, so index i
		// refers to the same column in every array and in LABEL_INDEX.
		Boolean[] isNominal = new Boolean[columnTypes.size()];
		String[] columnNames = new String[columnTypes.size()];
		String[] negativeValues = new String[columnTypes.size()];
		// Negative and positive values are filled in only for binominal columns and stay null
		// elsewhere.
		Arrays.fill(negativeValues, null);
		String[] positiveValues = new String[columnTypes.size()];
		Arrays.fill(positiveValues, null);
		Attribute label = inputHes.getAttributes().getLabel();
		String labelName = label == null ? null : label.getName();
		Boolean[] features = new Boolean[columnTypes.size()];
		Arrays.fill(features, Boolean.FALSE);
		int i = 0;
		// Example: columns age, income and churn, with churn as the label, give LABEL_INDEX 2 and
		// IS_FEATURE [true, true, false].
		for (String columnName : columnTypes.keySet()) {
			Attribute attr = inputHes.getAttributes().get(columnName);
			features[i] = filterFeatureAttribute(inputHes.getAttributes(), attr);
			columnNames[i] = columnName;
			// With no label, labelName is null and LABEL_INDEX is never set.
			if (columnName.equals(labelName)) {
				commonParams.setParameter(CommonParameter.LABEL_INDEX, i);
			}
			if (attr.isNominal()) {
				isNominal[i] = true;
			} else {
				isNominal[i] = false;
			}
			if (attr.getValueType() == Ontology.BINOMINAL) {
				negativeValues[i] = attr.getMapping().getNegativeString();
				positiveValues[i] = attr.getMapping().getPositiveString();
			}
			i++;
		}
		commonParams.setParameter(CommonParameter.IS_FEATURE, features);
		commonParams.setParameter(CommonParameter.COLUMN_NAMES, columnNames);
		commonParams.setParameter(CommonParameter.IS_NOMINAL, isNominal);
		commonParams.setParameter(CommonParameter.NEGATIVE_VALUES, negativeValues);
		commonParams.setParameter(CommonParameter.POSITIVE_VALUES, positiveValues);
		return commonParams;
	}

	/**
	 * Checks any algorithm specific issue such as number of label values before the Spark job is executed. Should
	 * throw an exception if there is an issue.
	 *
	 * @param inputHes
	 *            The input example set.
	 * @throws UserError
	 *             In case of failure.
	 */
	protected abstract void checkPreconditions(HadoopExampleSet inputHes) throws UserError;

	/**
	 * A column counts as a feature only if its role is not special, so the label and any other
	 * special role are excluded.
	 */
	protected boolean filterFeatureAttribute(Attributes as, Attribute a) {
		return !as.findRoleByName(a.getName()).isSpecial();
	}

	protected CommonParameter.FileFormat materializeSparkInputTable(HadoopExampleSet inputHes)
			throws OperatorException {
		CommonParameter.FileFormat fileFormat;

		// The category index is used as an ordinal of FileFormat, so the order of
		// SparkTools.DATAFORMATS has to match the enum order.
		CommonParameter.FileFormat configuredFormat = CommonParameter.FileFormat.values()[getParameterAsInt(
				"file_format")];

		// If both formats report that materialization is needed, the input is stored in neither,
		// and it is rewritten in the configured format.
		boolean shouldMaterializeText = inputHes.shouldMaterialize(this, null, null, FileFormatHive.TEXTFILE);
		boolean shouldMaterializeParquet = inputHes.shouldMaterialize(this, null, null, FileFormatHive.PARQUET);
		// Example: for a Parquet input only shouldMaterializeText is true, so PARQUET is chosen
		// without copying; for a Text input TEXTFILE is chosen.
		if (shouldMaterializeText && shouldMaterializeParquet) {
			if (configuredFormat.equals(CommonParameter.FileFormat.PARQUET)) {
				logNote("Materializing input HadoopExampleSet as Parquet.");
				inputHes.materializeInFileFormat(this, getTempHdfsDirectory(), FileFormatHive.PARQUET);
				fileFormat = CommonParameter.FileFormat.PARQUET;
			} else {
				logNote("Materializing input HadoopExampleSet as Text.");
				inputHes.materializeAsText(this, getTempHdfsDirectory());
				fileFormat = CommonParameter.FileFormat.TEXTFILE;
			}
			logNote("Materialized.");
		} else {
			// the input is already stored in one of the two formats
			fileFormat = shouldMaterializeText ? CommonParameter.FileFormat.PARQUET
					: CommonParameter.FileFormat.TEXTFILE;
		}
		return fileFormat;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The default index depends on the compatibility level: at most 7.3.1 gives Parquet, and
		// anything newer gives Text.
		types.add(new ParameterTypeCategory("file_format",
				"The input ExampleSet will be materialized in the specified format. This setting is ignored if the "
						+ "input is already a table in Text or in Parquet format - in this case no materalization is "
						+ "performed. Please note that you can force materializing in Text/Parquet by using the Store "
						+ "operator or by setting the File Format parameter of the Obsavo Nest. Materializing in "
						+ "Parquet format requires less storage but requires a later Hive version.",
				SparkTools.DATAFORMATS,
				getCompatibilityLevel().isAtMost(DEFAULT_INPUTFORMAT_CHANGED)
						? CommonParameter.FileFormat.PARQUET.ordinal()
						: CommonParameter.FileFormat.TEXTFILE.ordinal(),
				true));
		return types;
	}

	protected static void logSparkMessage(Operator op, String s) {
		SparkTools.logSparkMessage(op, s);
	}

	protected void startMonitoringThread(Queue<String> messageQueue, Queue<String> commadQueue)
			throws ProcessStoppedException {
		try {
			SparkTools.startMonitoringThread(this, messageQueue, commadQueue, true);
		} catch (OperationKilledException e) {
			// A kill of the monitoring operation at startup is reported as an ordinary process
			// stop.
			throw new ProcessStoppedException(this);
		}
	}

	protected M getModel(HadoopExampleSet inputHes, TempHDFSDirectory sparkOutputDirectory,
			SparkTools.SparkFinalState finalState) throws IOException, OperatorException {
		checkForStop();

		// Non-data files are removed first so that the reader sees only job output lines.
		sparkOutputDirectory.cleanNonDataFiles();
		MapReduceHDFSHandler.HDFSDirectoryReader reader = getMapReduceHDFSHandler().new HDFSDirectoryReader(
				sparkOutputDirectory.getSubDir());
		try {
			if (finalState.equals(SparkTools.SparkFinalState.SUCCEEDED)) {
				if (producesModelOutput()) {
					StringBuffer json = new StringBuffer();
					String row;
					// The model JSON may span several lines or part files, and all lines are
					// joined without separators.
					while ((row = reader.readLineFromDirectory()) != null) {
						json.append(row);
					}
					// A succeeded job with empty model output is reported as error 1503.
					if (json.length() > 0) {
						T mto = TransferObject.fromJson(json.toString(), getMTOClass());
						// Nominal mappings are taken from the input before conversion, so the
						// model uses the input's value mappings.
						MTOConverter.setNominalMappings(mto, inputHes);
						return convertModelFromMTO(mto, inputHes);
					} else {
						throw new UserError(this, 1503);
					}
				} else {
					return null;
				}
			} else {
				// For any state other than SUCCEEDED the failure is passed to handleSparkFailure,
				// and null is returned if that call returns.
				SparkTools.handleSparkFailure(this, finalState, sparkOutputDirectory);
				return null;
			}
		} catch (IOException e) {
			// Read errors that carry a message become error 1504 with the formatted message;
			// errors without one fall back to 1503.
			if (e.getMessage() != null) {
				throw new UserError(this, 1504, ObsavoTools.formatOperatorExceptionMessage(null, e));
			} else {
				throw new UserError(this, 1503);
			}
		}
	}

	protected abstract M convertModelFromMTO(T mto, HadoopExampleSet inputHes) throws OperatorException;

	@SuppressWarnings("unchecked")
	private Class<P> getParameterKeyClass() {
		// The cast to ParameterizedType requires the runtime class's direct superclass to be
		// declared with type arguments in the order P, T, M.
		return (Class<P>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	@SuppressWarnings("unchecked")
	private Class<T> getMTOClass() {
		return (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
	}

	@SuppressWarnings("unchecked")
	private Class<M> getRMModelClass() {
		return (Class<M>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[2];
	}

	@Override
	public Class<M> getModelClass() {
		// The model class reported to the framework is the third type argument, resolved by
		// reflection.
		return getRMModelClass();
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Declaring this version keeps older processes on their Parquet default for file_format.
		return new OperatorVersion[] { DEFAULT_INPUTFORMAT_CHANGED };
	}

}
