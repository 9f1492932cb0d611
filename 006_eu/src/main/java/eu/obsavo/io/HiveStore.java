/*
 * Writes an incoming Hadoop example set to a permanent Hive or Impala table and then emits an
 * example set that reads from that new table. getParameterTypes declares the options and the
 * conditions that show or hide them. doWork then runs a fixed sequence: it checks the table name,
 * parses the partition columns, checks or cleans an external location, and drops or rejects an
 * existing target table. After that it either renames the input's temporary table and leaves a
 * view under the old name, or builds HiveOutputParameters and copies the data through storeHesAs.
 * performAdditionalChecks rebinds the two file-format conditions that getParameterTypes creates.
 */
package eu.obsavo.io;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.parameter.conditions.OrParameterCondition;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.hive.FileFormatImpala;
import eu.obsavo.datahandler.hive.HiveVersion;
import eu.obsavo.datahandler.hive.ObsavoFileFormat;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.gui.ParameterTypeOrderedAttributeList;
import eu.obsavo.io.wizard.HiveOutputParameters;
import eu.obsavo.operator.HiveVersionCondition;
import eu.obsavo.operator.ports.metadata.HivePassThroughRule;
import eu.obsavo.operator.ports.metadata.ObsavoPrecondition;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the input example set in a permanent Hive table.
 *
 */
public class HiveStore extends ObsavoOperator {

	/**
	 * Source of the example set to store; doWork reads it once through getHesFromInputPort.
	 */
	private final InputPort exampleSetInput = getInputPorts().createPort("input");
	/**
	 * Receives an example set built over the newly written table, with roles carried over by the
	 * pass-through rule.
	 */
	private final OutputPort exampleSetOutput  = getOutputPorts().createPort("output");

	/**
	 * Parameter keys; doWork reads every option through these same strings, so a renamed key must
	 * be changed here only.
	 */
	public static final String PARAMETER_TABLENAME = "tablename";
	public static final String PARAMETER_DROPFIRST = "dropfirst";
	public static final String PARAMETER_PURGE = "purge_dropped_table";
	public static final String PARAMETER_EXTERNAL_TABLE = "external_table";
	public static final String PARAMETER_LOCATION = "location";
	public static final String PARAMETER_PARTITION_BY = "partition_by";
	public static final String PARAMETER_MAX_PARTITIONS = "max_partitions";
	public static final String PARAMETER_CUSTOM_STORAGE = "custom_storage";
	public static final String PARAMETER_CUSTOM_STORAGE_HANDLER = "custom_storage_handler";
	public static final String PARAMETER_ROW_FORMAT = "row_format";
	public static final String PARAMETER_FIELD_DELIMITER = "fields_delimiter";
	public static final String PARAMETER_FIELD_ESCAPE = "fields_escape_char";
	public static final String PARAMETER_COLLECTION_DELIMITER = "collection_delimiter";
	public static final String PARAMETER_MAP_KEYS_DELIMITER = "map_keys_delimiter";
	public static final String PARAMETER_LINES_DELIMITER = "lines_delimiter";
	public static final String PARAMETER_NULL_CHAR = "null_character";
	public static final String PARAMETER_SERDE_NAME = "serde_class_name";
	public static final String PARAMETER_FILE_FORMAT_HIVE = "hive_file_format";
	public static final String PARAMETER_FILE_FORMAT_IMPALA = "impala_file_format";
	public static final String PARAMETER_INPUT_FORMAT = "input_format";
	public static final String PARAMETER_OUTPUT_FORMAT = "output_format";
	public static final String PARAMETER_STORAGE_HANDLER = "storage_handler";
	public static final String PARAMETER_SERDE_PROPERTIES = "serde_properties";
	public static final String PARAMETER_SERDE_PROPERTY_NAME = "serde_property_name";
	public static final String PARAMETER_SERDE_PROPERTY_VALUE = "serde_property_value";

	/**
	 * Reads, validates and checks the existence of the target table named by PARAMETER_TABLENAME;
	 * it is used both for the name and for the existence test in doWork.
	 */
	private final TableParameterChooser tableParameterChooser;

	/**
	 * Kept as fields so performAdditionalChecks can rebind them; both stay null until
	 * getParameterTypes has run.
	 */
	ParameterCondition impalaFFCond = null;
	ParameterCondition hiveFFCond = null;


	public HiveStore(OperatorDescription description) {
		super(description);

		// The chooser is tied to the tablename parameter of this operator and marked as not
		// wrapping a source table.
		tableParameterChooser = new TableParameterChooser(PARAMETER_TABLENAME, this, false);
		tableParameterChooser.setIsSourceTableWrapper(TableParameterChooser.IsSourceTableFunctionWrapper.FALSE);

		// need to know the exact columns of the input to have annotations
		exampleSetInput.addPrecondition(new ObsavoPrecondition(exampleSetInput));

		// covering: special_roles, binominals
		getTransformer().addRule(new HivePassThroughRule(exampleSetInput, exampleSetOutput, false));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Each option below is added in display order, and most carry a dependency condition that
		// hides it unless its controlling option has a matching value.
		List<ParameterType> types = super.getParameterTypes();

		types.addAll(tableParameterChooser.getParameterTypes("Hive table:", false));

		types.add(new ParameterTypeBoolean(PARAMETER_DROPFIRST, "Forced table creation. For external tables the target directory will be cleaned.", true));

		ParameterType type;

		// Shown only while dropfirst is true, because purging applies only when an existing table
		// is dropped.
		type = new ParameterTypeBoolean(PARAMETER_PURGE, "If the table already exists, its associated data will be instantly deleted, without being moved to Trash directory. Please note that the chance to restore the table will be lost afterwards.", false, true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DROPFIRST, false, true));
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_EXTERNAL_TABLE, "Store in external table (specify the location explicitly).", false));

		// Only visible for external tables; doWork rejects an empty value when external_table is
		// on.
		type = new ParameterTypeString(PARAMETER_LOCATION, "Location of the external table data: a directory on the HDFS, or S3 (use s3n:// prefix), etc.");
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_EXTERNAL_TABLE, true, true));
		types.add(type);

		type = new ParameterTypeOrderedAttributeList(PARAMETER_PARTITION_BY, "Ordered list of partitioning columns.", exampleSetInput, true, true);
		types.add(type);

		// Range is -1 to Integer.MAX_VALUE with default -1, and per its own description -1 leaves
		// the limit to Hive's settings.
		type = new ParameterTypeInt(PARAMETER_MAX_PARTITIONS, "Upper limit for the number of partitions (dynamic partitioning); use -1 to use Hive's settings. "
				+ "This is a limit for the different values of the partitioning columns (combined).", -1, Integer.MAX_VALUE, -1, true);
		// The condition holds when the pipe-separated partition list has at least one non-empty
		// entry after unmasking. For example, "year" gives true, while an empty value splits into
		// one empty entry and gives false.
		type.registerDependencyCondition(new ParameterCondition(this, PARAMETER_PARTITION_BY, false) {
			@Override
			public boolean isConditionFullfilled() {
				try {
					String combinedMaskedRules = HiveStore.this.getParameterAsString(PARAMETER_PARTITION_BY);
					for (String maskedRule : combinedMaskedRules.split("\\|")) {
						String rule = Tools.unmask('|', maskedRule);
						if (!rule.isEmpty()) {
							return true;
						}
					}
					return false;
				} catch (UndefinedParameterError e) {
					return false;
				}
			}
			@Override
			public String toString() {
				// With conditionParameter "partition_by" this yields "partition by parameter
				// selects a valid partitioning column".
				return conditionParameter.replace('_', ' ') + " parameter selects a valid partitioning column";
			}
		});
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_CUSTOM_STORAGE, "Use custom storage format. You may specify the target table's storage format explicitly.", false, true));

		// Only offered once custom storage is on; it switches between a storage handler class and
		// the row format plus file format options.
		type = new ParameterTypeBoolean(PARAMETER_CUSTOM_STORAGE_HANDLER, "Use a custom storage handler. You specify storage handler class name explicitly.", false, true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CUSTOM_STORAGE, false, true));
		types.add(type);

		type = new ParameterTypeString(PARAMETER_STORAGE_HANDLER, "Custom storage handler. It must exist in the CLASSPATH of the Hive server.");
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CUSTOM_STORAGE_HANDLER, true, true));
		types.add(type);

		// Category index 0 sets no row format details. Index 1 enables the delimiter options
		// below, and index 2 enables the SerDe class and properties. doWork tests these same
		// indexes.
		type = new ParameterTypeCategory(PARAMETER_ROW_FORMAT, "Target table row format. Please note that older Hive versions may not support all row format settings.", HiveOutputParameters.ROW_FORMATS, 0, true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CUSTOM_STORAGE, false, true));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CUSTOM_STORAGE_HANDLER, false, false));
		types.add(type);

		// The delimiter defaults are backslash escape text, not control characters; doWork passes
		// the strings on unchanged to HiveOutputParameters.
		type = new ParameterTypeString(PARAMETER_FIELD_DELIMITER, "Custom field delimiter character.", "\\001", true);
		type.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_ROW_FORMAT, HiveOutputParameters.ROW_FORMATS, false, 1));
		types.add(type);

		type = new ParameterTypeString(PARAMETER_FIELD_ESCAPE, "Escape character that can be used to escape the field delimiter character. Leave empty for no escape character. "
				+ "Use '\\\\' for the '\\' character.", "", true);
		type.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_ROW_FORMAT, HiveOutputParameters.ROW_FORMATS, false, 1));
		types.add(type);

		type = new ParameterTypeString(PARAMETER_COLLECTION_DELIMITER, "Custom delimiter character that separates collection items (COLLECTION data type).", "\\002", true);
		type.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_ROW_FORMAT, HiveOutputParameters.ROW_FORMATS, false, 1));
		types.add(type);

		type = new ParameterTypeString(PARAMETER_MAP_KEYS_DELIMITER, "Custom delimiter character that separates map keys (MAP data type).", "\\003", true);
		type.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_ROW_FORMAT, HiveOutputParameters.ROW_FORMATS, false, 1));
		types.add(type);

		type = new ParameterTypeString(PARAMETER_LINES_DELIMITER, "Custom delimiter character that separates records (lines).", "\\n", true);
		type.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_ROW_FORMAT, HiveOutputParameters.ROW_FORMATS, false, 1));
		types.add(type);

		type = new ParameterTypeString(PARAMETER_NULL_CHAR, "Character for storing a NULL value.", "\\\\N", true);
		type.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_ROW_FORMAT, HiveOutputParameters.ROW_FORMATS, false, 1));
		types.add(type);

		// Mandatory and visible only when the row format index is 2.
		type = new ParameterTypeString(PARAMETER_SERDE_NAME, "Custom SerDe class name. It must exist in the CLASSPATH of the Hive server.");
		type.registerDependencyCondition(new EqualTypeCondition(this,
				PARAMETER_ROW_FORMAT, HiveOutputParameters.ROW_FORMATS, true, 2));
		types.add(type);

		type = new ParameterTypeList(PARAMETER_SERDE_PROPERTIES, "User defined SerDe parameter. These case sensitive key-value pairs are passed to the table's SerDe.",
				new ParameterTypeString(PARAMETER_SERDE_PROPERTY_NAME, "Property name.", "", true),
				new ParameterTypeString(PARAMETER_SERDE_PROPERTY_VALUE, "Poperty value.", "", true), true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CUSTOM_STORAGE, false, true));
		// SerDe properties need custom storage, together with either a storage handler or row
		// format index 2; doWork reads them on exactly those two paths.
		ParameterCondition cond = new OrParameterCondition(this, false,
				new BooleanParameterCondition(this, PARAMETER_CUSTOM_STORAGE_HANDLER, false, true),
				new EqualTypeCondition(this, PARAMETER_ROW_FORMAT, HiveOutputParameters.ROW_FORMATS, false, 2));
		type.registerDependencyCondition(cond);
		types.add(type);

		type = new ParameterTypeCategory(PARAMETER_FILE_FORMAT_HIVE, "Target table file format. Please note that older Hive versions may not support all file format types.", FileFormatHive.getAllFileFormatsAsString(true), FileFormatHive.DEFAULT.ordinal(), true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CUSTOM_STORAGE, false, true));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CUSTOM_STORAGE_HANDLER, false, false));
		// The Hive file format list appears only for Hive2 or Hive3 connections; the version is
		// tested through the "connection" parameter.
		hiveFFCond = new OrParameterCondition(this, false,
				new HiveVersionCondition(this, "connection", HiveVersion.Hive2),
				new HiveVersionCondition(this, "connection", HiveVersion.Hive3));
		type.registerDependencyCondition(hiveFFCond);
		types.add(type);

		type = new ParameterTypeCategory(PARAMETER_FILE_FORMAT_IMPALA, "Target table file format. Please note that older Impala versions may not support all file format types.", FileFormatImpala.getAllFileFormatsAsString(), FileFormatImpala.DEFAULT.ordinal(), true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CUSTOM_STORAGE, false, true));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CUSTOM_STORAGE_HANDLER, false, false));
		// Built against the nest rather than this operator, unlike hiveFFCond;
		// performAdditionalChecks later points both at the nest.
		impalaFFCond = new HiveVersionCondition(getObsavoNest(), "connection", HiveVersion.Impala);
		type.registerDependencyCondition(impalaFFCond);
		types.add(type);

		type = new ParameterTypeString(PARAMETER_INPUT_FORMAT, "Custom input format class name. It must exist in the CLASSPATH of the Hive server. "
				+ "Example: 'org.apache.hadoop.hive.contrib.fileformat.base64.Base64TextInputFormat'");
		// Input and output format classes are shown, and mandatory, only when the Hive file format
		// is CUSTOM.
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_FILE_FORMAT_HIVE, FileFormatHive.getAllFileFormatsAsString(true), true, FileFormatHive.CUSTOM.ordinal()));
		types.add(type);

		type = new ParameterTypeString(PARAMETER_OUTPUT_FORMAT, "Custom output format class name. It must exist in the CLASSPATH of the Hive server. "
				+ "Example: 'org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat'");
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_FILE_FORMAT_HIVE, FileFormatHive.getAllFileFormatsAsString(true), true, FileFormatHive.CUSTOM.ordinal()));
		types.add(type);

		return types;
	}

	@Override
	public void doWork() throws OperatorException {

		// Everything below reads table metadata from this example set; its table name is the
		// source for both the rename path and the copy path.
		HadoopExampleSet inputHes = getHesFromInputPort(exampleSetInput);

		// validate the target table name
		try {
			// Only an unsupported name aborts here. A HiveTableException is ignored because
			// whether the table exists is decided later, after dropfirst is known.
			tableParameterChooser.checkTable(true);
		} catch (TableParameterChooser.UnsupportedTableNameException e) {
			throw e.toUserError(this);
		} catch (HiveTableException e) {
			// ignored
		}
		String newTableName = tableParameterChooser.getTableName();
		tableParameterChooser.checkDatabaseUserError();
		boolean createExternal = getParameterAsBoolean(PARAMETER_EXTERNAL_TABLE);
		// Read unconditionally; for a managed table it is reset to null so that storeHesAs gets no
		// location.
		String location = getParameterAsString(PARAMETER_LOCATION);		// it's OK, that local variable location is reassigned only if needed
		// checking: input is Hive table?
		boolean isTable = inputHes.getHiveExampleTable().isTable();
		boolean isImmutable = inputHes.getHiveExampleTable().isImmutable();
		boolean isTemporary = getObsavoNest().isTemporaryTable(inputHes.getHiveExampleTable().getTableName());
		boolean dropFirst = getParameterAsBoolean(PARAMETER_DROPFIRST);
		boolean customStorage = getParameterAsBoolean(PARAMETER_CUSTOM_STORAGE);
		//-- PARTITIONING
		List<String> partitionBy = new ArrayList<>();
		String combinedMaskedRules = getParameterAsString(PARAMETER_PARTITION_BY);
		int maxPartitions = getParameterAsInt(PARAMETER_MAX_PARTITIONS);
		// Keeps the user's order and skips empty entries. For example, "year|month" becomes
		// ["year","month"], and a name that is not an input attribute raises error 160.
		for (String maskedRule : combinedMaskedRules.split("\\|")) {
			String attrName = Tools.unmask('|', maskedRule);
			if (attrName.length() > 0) {
				if (inputHes.getAttributes().get(attrName) == null)
					throw new UserError(this, 160, attrName);
				partitionBy.add(attrName);
			}
		}

		//-- CHECKING LOCATION
		// if necessary, check location
		if (createExternal) {
			if (location == null || location.isEmpty()) {
				throw new UserError(this, 205, PARAMETER_LOCATION, "You must explicitly specify a location for an external table (on HDFS, or S3 etc.).");
			}

			// The prefix test is case-insensitive; S3 paths skip both the non-empty check and the
			// cleanup.
			if (location.toLowerCase().startsWith("s3://") || location.toLowerCase().startsWith("s3n://")) {
				logNote("S3 location detected: the target path will not be checked nor emptied.");
			} else
			if (!dropFirst) {
				try {
					// Without forced creation, an existing non-empty directory is an error. If the
					// check itself fails with an IOException, only a warning is logged and the run
					// goes on.
					if (getMapReduceHDFSHandler().exists(location) && !getMapReduceHDFSHandler().isDirectoryEmpty(location)) {
						throw new UserError(this, 1020, location);
					}
				} catch (IOException e) {
					logWarning("Could not check target directory: " + e.getMessage());
				}
			} else {
				try {
					// With forced creation the directory is deleted first; a failure is logged but
					// does not stop the store.
					getMapReduceHDFSHandler().deleteExternalDirectory(location);
				} catch (IOException e) {
					logError("Could not clean target directory!");
				}
			}
		} else {
			location = null;
		}

		//-- checking table existence (forced or error)
		if (dropFirst) {
			// Forced creation drops any existing table, purging its data when purge_dropped_table
			// is set.
			getHiveHandler().dropIfExists(newTableName,
					getParameterAsBoolean(PARAMETER_PURGE));
		} else {
			try {
				// Here a successful check means the table already exists, which is error 1023; the
				// HiveTableException branch is the normal, absent case.
				tableParameterChooser.checkTable(true);
				throw new UserError(this, 1023, newTableName);
			} catch (TableParameterChooser.UnsupportedTableNameException e) {
				throw e.toUserError(this);
			} catch (HiveTableException e) {
				// the table does not exist: OK
			}
		}

		//checking table rename
		try {
			ObsavoFileFormat fileFormat = getHadoopContext().getFileFormat();
			// Renaming is allowed only for a mutable temporary table with no partitioning, no
			// custom storage and no external location. The session file format (or the formatted
			// default if it is the default) must also print the same as the input table's format,
			// so no data conversion is needed.
			if (isTable && isTemporary && !isImmutable && partitionBy.isEmpty() && !customStorage
					&& !createExternal
					&& (fileFormat.isDefault() ? getHiveHandler().getFormattedDefaultFileFormat(
							getHadoopContext().getMapReduceHDFSHandler()) : fileFormat).toString()
							.equals(getHiveHandler().getTableExtendedMetaData(HadoopExampleSet.getTableName(inputHes))
									.getFormattedFileFormat())) {
				boolean alterTableSucceeded = false;
				try {
					// The placeholders are filled in order with the input table name and then the
					// new name.
					String query = "ALTER TABLE ? RENAME TO ?";
					getHiveHandler().runFastScript(null, false, query, HadoopExampleSet.getTableName(inputHes), newTableName);
					alterTableSucceeded = true;
				} catch (OperatorException e) { // modification denied, then do substitution
					if (e.getCause() instanceof SQLException) {
						// Only SQL failures fall back to the substituting script, and the success
						// flag is the negation of its return value; any other cause is rethrown.
						alterTableSucceeded = !getHiveHandler().runAlterTableSubstitutingScript(this, HadoopExampleSet.getTableName(inputHes), newTableName, (SQLException)e.getCause());
					} else throw e;
				}
				if(alterTableSucceeded){

					// create view
					String queryCreateView = "CREATE VIEW ? AS SELECT * FROM ?";
					// A view under the old temporary name now selects from the renamed table, so
					// anything still using the input's table name keeps reading the same rows.
					getHiveHandler().runFastScript(null, false,queryCreateView, HadoopExampleSet.getTableName(inputHes), newTableName);

					// the input table name now refers to a view
					inputHes.getHiveExampleTable().setTable(false);

					// Annotations and roles are copied to the new table. Role errors are only
					// logged, since the table itself is already in place.
					getHiveHandler().addAnnotations(newTableName, inputHes.getAnnotations());
					try {
						getHiveHandler().addRolesAndBinominals(newTableName, inputHes.getAttributes());
					} catch (HiveTableException e) {
						LogService.getRoot().warning("Hive add roles error: " + e.toString());
					} catch (OperatorException e) {
						LogService.getRoot().warning("Hive add roles error: " + e.toString());
					}
				}
			} else {
				// Compiling the parameters
				HiveOutputParameters hiveOutputParameters = new HiveOutputParameters();
				hiveOutputParameters.setPermanentTable(true);
				// Drop handling has already happened above, so the store call must not drop again.
				hiveOutputParameters.setDropFirst(false);
				hiveOutputParameters.setTableName(newTableName);
				hiveOutputParameters.setPartitioned(!partitionBy.isEmpty());
				hiveOutputParameters.setPartitioningAttributeNames(partitionBy);
				hiveOutputParameters.setMaxPartitions(maxPartitions);
				hiveOutputParameters.setCustomStorage(customStorage);
				if (customStorage) {
					boolean customStorageHandler = getParameterAsBoolean(PARAMETER_CUSTOM_STORAGE_HANDLER);
					hiveOutputParameters.setCustomStorageHandler(customStorageHandler);
					if (!customStorageHandler) {
						// RowFormat
						int rowFormat = getParameterAsInt(PARAMETER_ROW_FORMAT);

						hiveOutputParameters.setRowFormat(rowFormat);
						// Row format 1 carries the six delimiter settings, format 2 carries the
						// SerDe class and properties, and format 0 sets neither.
						if (rowFormat == 1) {
							hiveOutputParameters.setFieldsDelimiter(getParameterAsString(PARAMETER_FIELD_DELIMITER));
							hiveOutputParameters.setFieldsEscapeChar(getParameterAsString(PARAMETER_FIELD_ESCAPE));
							hiveOutputParameters.setCollectionDelimiter(getParameterAsString(PARAMETER_COLLECTION_DELIMITER));
							hiveOutputParameters.setMapKeysDelimiter(getParameterAsString(PARAMETER_MAP_KEYS_DELIMITER));
							hiveOutputParameters.setLinesDelimiter(getParameterAsString(PARAMETER_LINES_DELIMITER));
							hiveOutputParameters.setNullCharacter(getParameterAsString(PARAMETER_NULL_CHAR));
						} else if (rowFormat == 2) {
							hiveOutputParameters.setSerdeClassName(getParameterAsString(PARAMETER_SERDE_NAME));
							List<String[]> serdeProperties = getParameterList(PARAMETER_SERDE_PROPERTIES);
							Map<String, String> serdePropertiesMap = new HashMap<>();
							if (serdeProperties != null && !serdeProperties.isEmpty()) {
								for (String[] property : serdeProperties) {
									// Each list entry is a [name, value] pair; a repeated name
									// keeps its last value.
									serdePropertiesMap.put(property[0], property[1]);
								}
							}
							hiveOutputParameters.setSerdeProperties(serdePropertiesMap);
						}
						ObsavoFileFormat rff;
						// The file format list is chosen by connection type, matching the Hive or
						// Impala parameter that was visible.
						if (getMapReduceHDFSHandler().isImpala()) {
							rff = FileFormatImpala.getFromString(getParameterAsString(PARAMETER_FILE_FORMAT_IMPALA));
						} else {
							rff = FileFormatHive.getFromString(getParameterAsString(PARAMETER_FILE_FORMAT_HIVE));
						}
						hiveOutputParameters.setFileFormat(rff);
						// Class names for input and output formats are read only for a custom file
						// format.
						if (rff.isCustomFormat()) {
							hiveOutputParameters.setFileInputFormat(getParameterAsString(PARAMETER_INPUT_FORMAT));
							hiveOutputParameters.setFileOutputFormat(getParameterAsString(PARAMETER_OUTPUT_FORMAT));
						}
					} else {
						// With a storage handler, only the handler class and SerDe properties
						// apply; row and file formats are not set.
						hiveOutputParameters.setStorageHandlerClassName(getParameterAsString(PARAMETER_STORAGE_HANDLER));
						List<String[]> serdeProperties = getParameterList(PARAMETER_SERDE_PROPERTIES);
						Map<String, String> serdePropertiesMap = new HashMap<>();
						if (serdeProperties != null && !serdeProperties.isEmpty()) {
							for (String[] property : serdeProperties) {
								serdePropertiesMap.put(property[0], property[1]);
							}
						}
						hiveOutputParameters.setSerdeProperties(serdePropertiesMap);
					}
				}

				// execute operation
				Map<Attribute, String> attributesWithRole = new LinkedHashMap<> ();
				Iterator<AttributeRole> roleIter = inputHes.getAttributes().allAttributeRoles();
				while (roleIter.hasNext()) {
					AttributeRole ar = roleIter.next();
					attributesWithRole.put(ar.getAttribute(), ar.getSpecialName());
				}
				Annotations annotations = inputHes.getAnnotations();
				// Copies the data from the input table into the new table, using location (null
				// for managed tables), the UDF dependencies, the roles, the annotations and the
				// compiled output parameters.
				getHiveHandler().storeHesAs(this, inputHes.getUdfDependencies(), attributesWithRole, location, HadoopExampleSet.getTableName(inputHes), annotations, hiveOutputParameters);
				// Called only on the copy path, after storeHesAs has returned.
				inputHes.releaseViewStateOperators(true);
			}
		} catch (HiveTableException e) {
			// Table metadata failures from either path surface as operator errors that keep the
			// original cause.
			throw new OperatorException(e.getMessage(), e);
		}

		// this should handle the roles incl. binominals
		createExampleSet(exampleSetOutput, newTableName, inputHes, true, null, null, null, null, null);
	}

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		// Adds the chooser's setup errors to the process checks.
		tableParameterChooser.addProcessSetupErrors();

		// Both conditions are created only in getParameterTypes, so they stay null until it has
		// run. Once they exist, both are rebound to the Obsavo nest, which holds the connection
		// they test.
		if (hiveFFCond != null && impalaFFCond != null) {
			// Both conditions test the connection held by the nest, so they are pointed at it
			// before being evaluated.
			hiveFFCond.setOperator(getObsavoNest());
			impalaFFCond.setOperator(getObsavoNest());
		}
	}

	@Override
	public int getCost() {
		// Reports a fixed cost of zero for this operator.
		return 0;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Declares the table-name canonicalization change as the one version change that alters
		// behaviour.
		return new OperatorVersion[] { TableParameterChooser.VERSION_WITH_CANONICALIZATION };
	}

}
