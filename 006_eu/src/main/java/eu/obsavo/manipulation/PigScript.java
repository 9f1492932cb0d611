package eu.obsavo.manipulation;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.hive.HiveTableExtendedMetaData;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.io.importers.HiveImport;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Executes a user defined Pig Latin script in the Hadoop cluster.
 */
public class PigScript extends ObsavoOperator {
	private final InputPortExtender inputExtender = new InputPortExtender("example set", getInputPorts(),
			new HadoopExampleSetMetaData(), true);
	private final OutputPortExtender outputExtender = new OutputPortExtender("example set", getOutputPorts());

	public static final String PARAMETER_SCRIPT = "pigscript";
	public static final String PARAMETER_KEEP_BINOMINALS = "preserve_binominal_mappings";

	public static final Map<String, String> HIVE_PIG_COLUMN_TYPE_MAPPING = new HashMap<>();
	public static final Map<String, String> PIG_HIVE_COLUMN_TYPE_MAPPING = new HashMap<>();
	static {
		HIVE_PIG_COLUMN_TYPE_MAPPING.put("STRING", "CHARARRAY");
		HIVE_PIG_COLUMN_TYPE_MAPPING.put("VARCHAR", "CHARARRAY");
		HIVE_PIG_COLUMN_TYPE_MAPPING.put("CHAR", "CHARARRAY");

		HIVE_PIG_COLUMN_TYPE_MAPPING.put("TINYINT", "INT");
		HIVE_PIG_COLUMN_TYPE_MAPPING.put("SMALLINT", "INT");
		HIVE_PIG_COLUMN_TYPE_MAPPING.put("INT", "INT");
		HIVE_PIG_COLUMN_TYPE_MAPPING.put("BIGINT", "LONG");
		HIVE_PIG_COLUMN_TYPE_MAPPING.put("DECIMAL", "DOUBLE");

		HIVE_PIG_COLUMN_TYPE_MAPPING.put("FLOAT", "FLOAT");
		HIVE_PIG_COLUMN_TYPE_MAPPING.put("DOUBLE", "DOUBLE");

		PIG_HIVE_COLUMN_TYPE_MAPPING.put("CHARARRAY", "STRING");

		PIG_HIVE_COLUMN_TYPE_MAPPING.put("INTEGER", "BIGINT");
		PIG_HIVE_COLUMN_TYPE_MAPPING.put("INT", "BIGINT");
		PIG_HIVE_COLUMN_TYPE_MAPPING.put("LONG", "BIGINT");

		PIG_HIVE_COLUMN_TYPE_MAPPING.put("FLOAT", "DOUBLE");
		PIG_HIVE_COLUMN_TYPE_MAPPING.put("DOUBLE", "DOUBLE");
	}

	public static final String DEFAULT_PIG_SCRIPT = "-- "
			+ Tools.getLineSeparator()
			+ "-- This line will load your data from the input Hive table. Modify only"
			+ Tools.getLineSeparator()
			+ "-- if you want to explicitly change the input column aliases or their types."
			+ Tools.getLineSeparator() + "-- " + Tools.getLineSeparator()
			+ "operator_input1 = LOAD '##inputfile1##' USING ##inputstorage1## AS (##inputcolumns1##); "
			+ Tools.getLineSeparator() + Tools.getLineSeparator() + "-- " + Tools.getLineSeparator()
			+ "-- Write your own script here. " + Tools.getLineSeparator() + "-- " + Tools.getLineSeparator()
			+ "-- The following line is an example on how to refer to the input table" + Tools.getLineSeparator()
			+ "-- columns. The operator will substitute the column list of the input here."
			+ Tools.getLineSeparator() + "-- " + Tools.getLineSeparator()
			+ "operator_output1 = FOREACH operator_input1 GENERATE ##inputcolumnaliases1##; "
			+ Tools.getLineSeparator() + Tools.getLineSeparator() + "-- " + Tools.getLineSeparator()
			+ "-- This line stores the output. You can access it on the output port of" + Tools.getLineSeparator()
			+ "-- the operator. You have to use the operator_output<n> aliases to" + Tools.getLineSeparator()
			+ "-- produce outputs for the operator." + Tools.getLineSeparator() + "-- " + Tools.getLineSeparator()
			+ "STORE operator_output1 INTO '##outputfile1##' USING ##outputstorage1##;" + Tools.getLineSeparator();

	public PigScript(final OperatorDescription description) {
		super(description);

		inputExtender.start();
		outputExtender.start();

		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				InputPorts inputPorts = getInputPorts();
				OutputPorts outputPorts = getOutputPorts();
				int numIn = inputPorts.getNumberOfPorts() - 1;
				int numOut = outputPorts.getNumberOfPorts() - 1;

				HadoopExampleSetMetaData[] inputHesMD = new HadoopExampleSetMetaData[numIn];
				HadoopExampleSetMetaData[] outputHesMD = new HadoopExampleSetMetaData[numOut];
				List<String> binominalAttributeNames = new ArrayList<>();

				for (int i = 0; i < numIn; i++) {
					// Check if we can use Hadoop metadata
					MetaData metaData = inputPorts.getPortByIndex(i).getMetaData();
					if (metaData != null) {
						inputHesMD[i] = ObsavoOperator.castToHesMD(metaData);
						// collect binominal attributes
						binominalAttributeNames.addAll(inputHesMD[i].getAttributeNamesByType(Ontology.BINOMINAL));
					}
				}

				String script;
				try {
					script = getParameterAsString(PARAMETER_SCRIPT);
				} catch (UndefinedParameterError e) {
					script = DEFAULT_PIG_SCRIPT;
				}

				boolean inputIsTheSame = false;
				if (cachedMetaDataInput.size() == numIn && cachedScript != null && script.equals(cachedScript)
						&& cachedMetaDataOutput.size() >= numOut) {

					inputIsTheSame = true;
					// Check if current metadata equals to the cached one.
					for (int i = 0; i < numIn; i++) {
						if (inputHesMD[i] != null && !inputHesMD[i].hasTheSameAttributesAs(cachedMetaDataInput.get(i))) {
							inputIsTheSame = false;
						}
					}
				}

				if (!inputIsTheSame) {
					cachedScript = script;

					// Check for Hive Connection
					if (getObsavoNest() == null || getHiveHandler() == null) {
						cachedMetaDataOutput = new ArrayList<>();
						return;
					}

					if (getObsavoNest().isConnectionTestRunning() || !getObsavoNest().isConnectionOk()) { // No connection
						cachedMetaDataOutput = new ArrayList<>();
						return;
					}

					// update cached input metadata
					cachedMetaDataInput = new ArrayList<>();
					for (int i = 0; i < numIn; i++) {
						cachedMetaDataInput.add(inputHesMD[i]);
					}

					// Generate output metadata
					cachedMetaDataOutput = new ArrayList<>();
					String[] outputSchema;

					// propagate output meta data
					String[] inputTableName = new String[numIn];
					for (int i = 0; i < numIn; i++) {
						inputTableName[i] = "dummy" + i;
					}

					try {
						outputSchema = generateOutputSchema(inputHesMD, inputTableName, null, numOut);
					} catch (OperatorException e) {
						log(e.toString());
						addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
								Collections.emptyList(), "bad_pig_script", new Object[] { getName() }));
						return;
					}

					int oIndex = 0;
					for (int i = 0; i < outputHesMD.length; i++) {
						if (oIndex > outputSchema.length - 1) {
							break;
						}
						List<AttributeMetaData> amds = new ArrayList<>();
						int outputFields = Integer.parseInt(outputSchema[oIndex++]);
						if (outputFields < 0) {
							// Check if there is a message about the unknown
							// output schema
							String errorMessage = outputSchema[oIndex++];
							if (errorMessage != null && !errorMessage.isEmpty()) {
								log(errorMessage);
							}

							String errorKey;
							if (outputFields == -2) {
								errorKey = "pig_no_output_schema";
							} else {
								errorKey = "pig_output";
							}
							addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
									Collections.emptyList(), errorKey,
									new Object[] { "operator_output" + (i + 1) }));
							// create empty metadata
							HadoopExampleSetMetaData defaultOutputMD = new HadoopExampleSetMetaData();
							// add to history
							defaultOutputMD.addToHistory(outputPorts.getPortByIndex(i));
							// cache the metadata
							cachedMetaDataOutput.add(defaultOutputMD);
						} else {
							for (int j = 0; j < outputFields; j++) {
								String alias = outputSchema[oIndex++];
								String pigColType = outputSchema[oIndex++];
								String hiveColType = PIG_HIVE_COLUMN_TYPE_MAPPING.get(pigColType.toUpperCase());
								// use default mapping if it's not supported
								if (hiveColType == null) {
									logWarning("Unsupported Pig column type on output no. " + (i + 1) + ": "
											+ pigColType);
									hiveColType = "STRING";
								}

								AttributeMetaData amd = new AttributeMetaData(alias,
										HiveHandler.convertHiveAttributeToSolreVexAttribute(hiveColType));
								MDInteger missingValues = new MDInteger();
								missingValues.setUnkown();
								amd.setNumberOfMissingValues(missingValues);
								amds.add(amd);
							}
							HadoopExampleSetMetaData newOutputMD = new HadoopExampleSetMetaData(amds);
							// add to history
							newOutputMD.addToHistory(outputPorts.getPortByIndex(i));
							// cache the metadata
							cachedMetaDataOutput.add(newOutputMD);
						}
					}
				}

				// setting binominal mappings
				for (String binom : binominalAttributeNames) {
					for (HadoopExampleSetMetaData hesmd : cachedMetaDataOutput) {
						AttributeMetaData amd = hesmd.getAttributeByName(binom);
						if (amd != null) {
							if (getParameterAsBoolean(PARAMETER_KEEP_BINOMINALS)) {
								amd.setType(Ontology.BINOMINAL);
							} else {
								amd.setType(Ontology.NOMINAL);
							}
						}
					}
				}

				for (int i = 0; i < numOut; i++) {
					outputPorts.getPortByIndex(i).deliverMD(cachedMetaDataOutput.get(i));
				}
			}
		});

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterTypeText type = new ParameterTypeText(PARAMETER_SCRIPT, "The Pig script to execute.", TextType.PLAIN,
				false);
		type.setTemplateText(DEFAULT_PIG_SCRIPT);
		type.setExpert(false);
		types.add(type);
		types.add(new ParameterTypeBoolean(PARAMETER_KEEP_BINOMINALS,
				"Keep the mappings of the binominal attributes. "
						+ "If set to false, they will be converted to nominals. "
						+ "If true, you you should not introduce new values to the binominal attribute other than the "
						+ "positive value, the negative value and missings.", false, true));
		return types;
	}


	/**
	 * Generates the output schema. Can be called with or without input
	 * metadata.
	 * <p>
	 * Substitutes inputs and outputs into the script. Input substitution needs
	 * to know the input Hive objects and their column structure, so this is why
	 * there needs to be a call to Hive to get the metadata in case inputMD is
	 * null. For metadata transform calls the given metadata and dummy names
	 * will be used.
	 * 
	 * @param inputMD
	 *            If not null, the metadata transform is running.
	 * @param inputTableName
	 * @param outputDirs
	 * @param numOutputs
	 * @return the schema.
	 * @throws OperatorException
	 */
	public String[] generateOutputSchema(HadoopExampleSetMetaData[] inputMD, String[] inputTableName,
			TempHDFSDirectory[] outputDirs, int numOutputs) throws OperatorException {

		if (outputDirs != null && numOutputs != outputDirs.length) {
			throw new IllegalArgumentException("If outputDirs is specified, its length should "
					+ "be equal to numOutputs.");
		}
		String script = getParameterAsString(PARAMETER_SCRIPT);

		for (int i = 0; i < inputTableName.length; i++) {

			String inputFileName;
			String fieldSeparator;

			try {
				StringBuilder inputColumns = new StringBuilder();
				StringBuilder aliases = new StringBuilder();

				if (inputMD == null) {
					// We have no input metadata, so ask Hive about the input
					// tables structure. This includes field separator and input
					// column listing.
					HiveTableExtendedMetaData inputMetaData = getHiveHandler().getTableExtendedMetaData(
							inputTableName[i]);
					inputFileName = inputMetaData.getDirectory();
					fieldSeparator = inputMetaData.getFieldSeparator();

					if (inputMetaData.getColumnCount() <= 0) {
						throw new UserError(this, "missing_attributes_input");
					}

					// Convert column types to Pig format and add aliases.
					for (HiveTableExtendedMetaData.StorageDescriptor.Columns.Column c : inputMetaData.getColumnList()) {
						String pigColType = HIVE_PIG_COLUMN_TYPE_MAPPING.get(HiveHandler.getMainType(c.getType())
								.toUpperCase());
						// use the default mapping if it's not supported
						if (pigColType == null) {
							logWarning("Unsupported Hive column type: " + c.getType());
							pigColType = "CHARARRAY";
						}
						inputColumns.append(c.getName() + ":" + pigColType + ", ");
						aliases.append(c.getName() + ", ");
					}
				} else {
					// There is input metadata, so use it.

					inputFileName = "dummy" + i;
					fieldSeparator = "\u0001";

					if (inputMD[i] != null) {
						for (AttributeMetaData c : inputMD[i].getAllAttributes()) {
							String hiveColType = HiveHandler
									.convertSolreVexAttributeToHiveAttribute(c.getValueType());
							String pigColType = HIVE_PIG_COLUMN_TYPE_MAPPING.get(HiveHandler.getMainType(hiveColType)
									.toUpperCase());
							// use the default mapping if it's not supported
							if (pigColType == null) {
								logWarning("Unsupported Hive column type: " + hiveColType);
								pigColType = "CHARARRAY";
							}
							inputColumns.append(c.getName() + ":" + pigColType + ", ");
							aliases.append(c.getName() + ", ");
						}

					}
				}

				script = script.replace("##inputcolumns" + (i + 1) + "##",
						inputColumns.length() > 1 ? inputColumns.subSequence(0, inputColumns.length() - 2) : "");
				script = script.replace("##inputcolumnaliases" + (i + 1) + "##",
						aliases.length() > 1 ? aliases.subSequence(0, aliases.length() - 2) : "");

			} catch (HiveTableException e) {
				throw new OperatorException("Could not find input Hive object: " + inputTableName[i], e);
			}
			script = script.replace("##inputstorage" + (i + 1) + "##", "PigStorage('" + fieldSeparator + "')");
			script = script.replace("##inputfile" + (i + 1) + "##", inputFileName);
		}

		if (outputDirs != null) {
			for (int i = 0; i < numOutputs; i++) {
				script = script.replace("##outputfile" + (i + 1) + "##", outputDirs[i].getFullPath());
				script = script.replace("##outputstorage" + (i + 1) + "##", "PigStorage('\u0001')");
			}
		}

		String[] outputSchema;
		try {
			if (inputMD == null) {
				// check if operation was stopped
				checkForStop();

				// log pig script
				logFine("Calling Pig Latin Script: " + script);
			}

			String[] pigLines = script.split(Tools.getLineSeparator());
			// running with metadata transform, so don't run output statements.

			String randomID = getName() + System.currentTimeMillis();

			List<String> propertyNameValueList = new ArrayList<>(Arrays.asList("jobName", getName(),
					"obsavo.operation.id", randomID));

			if (ObsavoTools.isTestDebugModeEnabled()) {
				String processName = ObsavoTools.getProcessName(this);
				if (processName != null) {
					propertyNameValueList.add("obsavo.testing.process.name");
					propertyNameValueList.add(processName);
				}
			}

			String[] propertyNameValuePairs = propertyNameValueList.toArray(new String[propertyNameValueList.size()]);

			if (inputMD != null) {
				// Using metadata transformation.
				// Find store statements and remove them. We do not want to run
				// them during metadata transformation.
				int i;
				for (i = 0; i < pigLines.length; i++) {
					if (pigLines[i].toUpperCase().replaceFirst("^\\s+", "").startsWith("STORE")) {
						// Found.
						break;
					}
				}
				// Replace store and after statements with empty lines
				for (int j = i; j < pigLines.length; j++) {
					pigLines[j] = "";
				}

			}

			// Determine output alias names.
			String[] outputAliases = new String[0];
			outputAliases = new String[numOutputs];
			for (int i = 0; i < outputAliases.length; i++) {
				outputAliases[i] = "operator_output" + (i + 1);
			}

			// Start the MR job monitoring thread.
			getHiveHandler().startMonitoringThread(this, randomID);

			// Run Pig Latin Job.
			outputSchema = getMapReduceHDFSHandler().runPig(propertyNameValuePairs, pigLines, outputAliases);

			if (inputMD == null) {
				// check if operation was stopped
				checkForStop();
			}

		} catch (IOException e) {
			throw ObsavoTools.formattedOperatorException("Error running Pig Latin script.", e);
		}

		// post-process Pig result for consistency.
		if (outputSchema != null && outputSchema.length > 0) {
			int index = 0;
			while (index < outputSchema.length) {
				int nextLength = Integer.parseInt(outputSchema[index++]);
				if (nextLength < 0) {
					index++;
					continue;
				}
				for (int i = 0; i < nextLength; i++) {
					// Canonicalize the attribute name for Hive.
					outputSchema[index] = HiveStaticUtils.getCanonicalAttributeName(outputSchema[index]);
					// skip the attribute name and its type.
					index += 2;
				}
			}
		}

		return outputSchema;
	}

	@Override
	public void doWork() throws OperatorException {
		final int inputs = getInputPorts().getNumberOfConnectedPorts();
		final int outputs = getOutputPorts().getNumberOfConnectedPorts();

		// Load example sets and convert them into Hive.
		List<ExampleSet> inputObject = inputExtender.getData(ExampleSet.class, false);

		if (inputObject.size() != inputs) {
			throw new RuntimeException("Could not get " + inputs + " example set(s) on the input port(s).");
		}

		List<HadoopExampleSet> inputHes = new ArrayList<>();
		for (ExampleSet inputEs : inputObject) {
			inputHes.add(HiveImport.convert(inputEs, this));
		}

		String[] inputTableName = new String[inputs];
		for (int i = 0; i < inputs; i++) {
			inputHes.get(i).materializeAsText(this, getTempHdfsDirectory());
			inputTableName[i] = HadoopExampleSet.getTableName(inputHes.get(i));
		}

		String[] newTableName = new String[outputs];
		for (int i = 0; i < outputs; i++) {
			newTableName[i] = getTempTableName();
		}

		// Allocate temporary output directories
		TempHDFSDirectory[] outputName = new TempHDFSDirectory[outputs];
		for (int i = 0; i < outputs; i++) {
			outputName[i] = getTempHdfsDirectory();
		}

		// Run the Pig script and put data into new Hive table.
		String[] outputSchema = generateOutputSchema(null, inputTableName, outputName, outputName.length);

		int oIndex = 0;

		for (int i = 0; i < outputs; i++) {
			StringBuffer outputColumnsStr = new StringBuffer();
			int outputFields = Integer.parseInt(outputSchema[oIndex++]);
			if (outputFields == -1) {
				logWarning(outputSchema[oIndex++]);
				throw new UserError(this, 1301, new Object[] { "operator_output" + (i + 1) });
			} else if (outputFields == -2) {
				throw new UserError(this, "pig_unkown_schema", new Object[] { "operator_output" + (i + 1) });
			} else {
				for (int j = 0; j < outputFields; j++) {
					String alias = outputSchema[oIndex++];
					String pigColType = outputSchema[oIndex++];
					String hiveColType = PIG_HIVE_COLUMN_TYPE_MAPPING.get(pigColType.toUpperCase());
					// use the default mapping if it's not supported
					if (hiveColType == null) {
						logWarning("Unsupported Pig column type on output no. " + (i + 1) + ": " + pigColType);
						hiveColType = "STRING";
					}
					outputColumnsStr.append(alias + " " + hiveColType + ", ");
				}
				String outputColumns = outputColumnsStr.length() > 1 ? "("
						+ outputColumnsStr.substring(0, outputColumnsStr.length() - 2) + ")" : "";

				if (outputColumns.length() > 0) {
					// Create the table with the determined structure.
					getHiveHandler().runFastScript(null, false, "CREATE TABLE ? ? STORED AS TEXTFILE", newTableName[i],
							outputColumns);
					// Load data from the Pig output.
					outputName[i].loadDataIntoHive(getHiveHandler(), newTableName[i], true, true);
				}
			}
		}

		// Convert the Hive tables to example sets and return.
		for (int i = 0; i < outputs; i++) {
			Map<String, NominalMapping> newMappings = null;
			if (getParameterAsBoolean(PARAMETER_KEEP_BINOMINALS)) {
				newMappings = new HashMap<>();
				for (int k = inputHes.size() - 1; k >= 0; k--) {
					Map<String, NominalMapping> inputMappings = inputHes.get(k).buildNewMappings();
					if (inputMappings != null) {
						newMappings.putAll(inputMappings);
					}
				}
			}

			createExampleSet(outputExtender.getManagedPorts().get(i), newTableName[i], null, true, null, null, null,
					null, newMappings);
		}
	}

	@Override
	public int getCost() {
		return 1;
	}


	// Stores the user defined script
	private String cachedScript = null;
	private List<HadoopExampleSetMetaData> cachedMetaDataInput = new ArrayList<>();
	private List<HadoopExampleSetMetaData> cachedMetaDataOutput = new ArrayList<>();

}
