/*
 * Writes the input Hadoop example set into a Hive table, either by inserting into an existing
 * table or, if create is set, by building the table from the input. doWork checks that the table
 * exists. If it does, a forced checkMetaData validates the columns and returns the names to fill
 * with NULL, an INSERT ... SELECT is built with the partition columns last, and binominal mappings
 * are merged. If it does not, the temporary input table is renamed or copied with CREATE TABLE AS
 * SELECT. At design time a non-forced checkMetaData caches the preview output metadata in
 * metaData, keyed by previousTableName; clearMetaDataCache drops it.
 */
package eu.obsavo.io;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.example.table.PolynominalMapping;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError.Severity;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoNominalTools;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveTableExtendedMetaData;
import eu.obsavo.datahandler.hive.HiveTableExtendedMetaData.StorageDescriptor.Columns.Column;
import eu.obsavo.datahandler.hive.ObsavoFileFormat;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.io.TableParameterChooser.IsSourceTableFunctionWrapper;
import eu.obsavo.io.TableParameterChooser.UnsupportedTableNameException;
import eu.obsavo.manipulation.ObsavoAbstractManipulation;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This operator can create new or append to existing Hive tables.
 *
 *
 */
public class HiveAppend extends ObsavoAbstractManipulation {

	/**
	 * This name is given to the chooser and is also the parameter that the table quick fixes point
	 * at.
	 */
	public static final String PARAMETER_TABLE = "tablename";

	public static final String PARAMETER_CREATE = "create";

	public static final String PARAMETER_INSERT_NULLS = "insert_nulls";
	public static final String PARAMETER_ENABLE_PARTITIONING = "partitioning";
	public static final String PARAMETER_MAX_PARTITIONS = "max_partitions";

	/**
	 * The chooser owns the table and database parameters; the constructor replaces its
	 * source-table test.
	 */
	private final TableParameterChooser tableParameterChooser;

	// Metadata
	private HadoopExampleSetMetaData metaData = null;
	/**
	 * This is the table name that metaData was last computed for; when it changes, the non-forced
	 * check reads the metadata again.
	 */
	private String previousTableName = null;


	public HiveAppend(OperatorDescription description) {
		super(description);
		tableParameterChooser = new TableParameterChooser(PARAMETER_TABLE, this, false);
		// The table counts as a source that must exist only when create is off, so a missing table
		// is not flagged when it will be created.
		tableParameterChooser.setIsSourceTableWrapper(new IsSourceTableFunctionWrapper() {
			@Override
			public boolean isSourceTable() {
				return !getParameterAsBoolean(PARAMETER_CREATE);
			}
		});

	}

	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData unmodifiedMetaData) {
		try {
			// A non-forced check only refreshes the cache or adds setup warnings; exceptions are
			// logged so that metadata can still be passed on.
			checkMetaData(false, unmodifiedMetaData);
		} catch (OperatorException e) {
			log("Cannot load preliminary metadata from Append: " + e.toString());
		}
		// When no target metadata is cached, the input metadata object itself gets the history
		// entry and is returned.
		if (metaData == null) {
			HadoopExampleSetMetaData defaultOutputMD = unmodifiedMetaData;
			defaultOutputMD.addToHistory(getExampleSetOutputPort());
			return defaultOutputMD;
		} else {
			return metaData;
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(tableParameterChooser.getParameterTypes("Target Hive table.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_CREATE, "Create table if it does not exist", true));
		types.add(new ParameterTypeBoolean(PARAMETER_INSERT_NULLS, "Insert NULL values for missing columns if the target table exists already with further columns.", false));
		types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_PARTITIONING, "Enable insert into partitioned table. Dynamic partitioning is performed based on the target Hive tables' partitioning columns", false));
		// The value ranges from -1 to Integer.MAX_VALUE, defaults to -1 and is optional; -1 leaves
		// the Hive limits unchanged.
		ParameterType type = new ParameterTypeInt(PARAMETER_MAX_PARTITIONS, "Upper limit for the number of partitions (dynamic partitioning); use -1 to use Hive's settings. This is a limit for the different values of the partitioning columns (combined).", -1, Integer.MAX_VALUE, -1, true);
		// The limit is shown only while partitioning is enabled.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_PARTITIONING, false, true));
		types.add(type);
		return types;
	}

	@Override
	public void doWork() throws OperatorException {

		HadoopExampleSet inputHes = getInputHes();
		String targetTableName = tableParameterChooser.getTableName();
		boolean create = getParameterAsBoolean(PARAMETER_CREATE);
		boolean insertNulls = getParameterAsBoolean(PARAMETER_INSERT_NULLS);
		int maxPartitions = getParameterAsInt(PARAMETER_MAX_PARTITIONS);
		tableParameterChooser.checkDatabaseUserError();

		// Mappings of nominal attributes of the output
		Map<String, NominalMapping> newMappings = new HashMap<String, NominalMapping>();

		// tableExists starts true and turns false only when the table check throws
		// HiveTableException; an unsupported name becomes a user error instead.
		boolean tableExists = true;
		try {
			tableParameterChooser.checkTable(true);
		} catch (UnsupportedTableNameException e) {
			throw e.toUserError(this);
		} catch (HiveTableException e) {
			tableExists = false;
		}

		if (tableExists) {
			HadoopExampleSetMetaData inputMetaData = inputHes.buildHadoopExampleSetMetaData();

			// Checking columns matching
			Set<String> targetNullAttributes = checkMetaData(true, inputMetaData);

			// The target metadata is read again so the SELECT list follows the target's column
			// order, which INSERT INTO needs because values go in by position.
			Iterator<AttributeMetaData> attrIter;
			HiveTableExtendedMetaData targetHiveTableExtendedMetaData;
			try {
				targetHiveTableExtendedMetaData = getHiveHandler().getTableExtendedMetaData(targetTableName);
				HadoopExampleSetMetaData targetMetaData = targetHiveTableExtendedMetaData.buildHadoopExampleSetMetaData();
				attrIter = targetMetaData.getAllAttributes().iterator();
			} catch (HiveTableException e) {
				// With create off, a read failure is reported as a missing table (1006); with
				// create on, it becomes a generic access error.
				if (!create) {
					throw new UserError(this, 1006, targetTableName);
				} else {
					throw new OperatorException("Error accessing table " + e.getTableName());
				}
			}

			List<String> partitionKeys = targetHiveTableExtendedMetaData.getPartitionKeys();

			StringBuilder targetAttrStr = new StringBuilder();
			StringBuilder partAttStr = new StringBuilder();
			// The loop splits the target columns into a regular list and a partition list. For a
			// column the input lacks, when insert_nulls is on, it writes "NULL name", which
			// selects a NULL under that column's name. Example: target (id, extra, day), with day
			// a partition key and extra missing from the input, gives "id,NULL extra" and "day".
			while (attrIter.hasNext()) {
				AttributeMetaData amd = attrIter.next();
				if (partitionKeys.contains(amd.getName())) {
					if (partAttStr.length() > 0)
						partAttStr.append(",");
					partAttStr.append(amd.getName());
				} else {
					if (targetAttrStr.length() > 0)
						targetAttrStr.append(",");
					if (insertNulls && targetNullAttributes.contains(amd.getName().toLowerCase())) {
						targetAttrStr.append("NULL ");
					}
					targetAttrStr.append(amd.getName());
				}
			}

			// Dynamic partitioning
			Map<String, String> additionalHiveParams = new HashMap<>();
			// Continuing that example, the placeholders are filled in order: INSERT INTO TABLE t
			// PARTITION (day) SELECT id,NULL extra,day FROM input. The comma between the two lists
			// is added only when both are non-empty, and partition columns come last as dynamic
			// partitioning needs.
			if (partAttStr.length() > 0) {
				// Session settings are skipped on Impala. Otherwise nonstrict mode allows every
				// partition column to be dynamic, and a positive limit sets both the total and the
				// per-node maximum.
				if (!getHiveHandler().getConnectionEntry().getHiveVersion().isImpala()) {
					additionalHiveParams.put("hive.exec.dynamic.partition.mode", "nonstrict");
					if (maxPartitions > -1) {
						additionalHiveParams.put("hive.exec.max.dynamic.partitions", String.valueOf(maxPartitions));
						additionalHiveParams.put("hive.exec.max.dynamic.partitions.pernode", String.valueOf(maxPartitions));
					}
				}
			}

			// Inserting data into the table
			getHiveHandler().runScriptKillable(
					inputHes.getUdfDependencies(),
					additionalHiveParams,
					this,
					"INSERT INTO TABLE ? ? SELECT ??? FROM ?",
					targetTableName,
					partAttStr.length() > 0 ? "PARTITION (" + partAttStr.toString() + ")" : "",
					targetAttrStr.toString(),
					(targetAttrStr.length() > 0 && partAttStr.length() > 0  ? "," : ""),
					partAttStr.toString(),
					HadoopExampleSet.getTableName(inputHes)
			);

			// Creating mapping for nominal values
			// First collect the binominal columns of the target table
			List<Column> targetColumns = targetHiveTableExtendedMetaData.getColumnList();
			// Keys are lowercase, so matching against input names ignores case. Boolean columns
			// are included so that they merge as two-valued columns.
			Map<String, Column> targetBinominalColumns = new HashMap<String, Column>();
			for (Column targetColumn : targetColumns) {
				if (targetColumn.isBinominal() || targetColumn.getType().equalsIgnoreCase("boolean")) {
					targetBinominalColumns.put(targetColumn.getName().toLowerCase(), targetColumn);
				}
			}

			// Iterate over the input attributes and merge binominal mappings (in form of columns in the target)
			List<Column> binominalsToModify = new ArrayList<Column>();
			Iterator<Attribute> iter = inputHes.getAttributes().allAttributes();
			while (iter.hasNext()) {
				Attribute attribute = iter.next();
				if (attribute.getValueType() == Ontology.BINOMINAL) {
					BinominalMapping binominalMapping = (BinominalMapping) attribute.getMapping();

					// Look for matching column
					Column targetMatchingColumn = targetBinominalColumns.get(attribute.getName().toLowerCase());
					// With no matching two-valued target column, a polynominal mapping is left
					// empty for Hive to fill from the data.
					if (targetMatchingColumn == null) {
						// New column to be created (binominal columns will be created later from these mappings):
						// Just store attribute as polynominal and let Hive fill it
						newMappings.put(attribute.getName(), new PolynominalMapping());
						continue;
					}

					// Found binominal column in target table
					BinominalMapping targetMapping = new BinominalMapping();
					// The target's negative value gets index 0 and its positive value index 1, so
					// the merge sees the target's existing pair.
					targetMapping.setMapping(targetMatchingColumn.getNegativeBinominalValue(), 0);
					targetMapping.setMapping(targetMatchingColumn.getPositiveBinominalValue(), 1);

					// Merge mappings
					NominalMapping nom = ObsavoNominalTools.mergeBinominalMappings(targetMapping, binominalMapping);

					// Store new mapping of this source attribute
					newMappings.put(attribute.getName(), nom);

					// If binominal mapping values modified
					if (nom instanceof PolynominalMapping && targetMatchingColumn.isBinominal()) {
						// A polynominal result means the input added values beyond the target's
						// two. Such a column is queued for clearing only if it is binominal, and
						// it is removed from the map so that a second input name that differs only
						// in case cannot queue it again.
						binominalsToModify.add(targetMatchingColumn);
						targetBinominalColumns.remove(targetMatchingColumn.getName().toLowerCase());
					}
				}
			}

			// Apply binominal mapping modifications to the target table
			if (!binominalsToModify.isEmpty()) {
				// Binominal markers are cleared only after the insert succeeds, one call per
				// changed column.
				for (Column column : binominalsToModify) {
					getHiveHandler().clearBinominal(targetTableName, column.getName(), column.getType(), column.getComment());
				}
			}

		} else {

			// With no table and create off, the missing table is a user error (1006).
			if (!create) {

				throw new UserError(this, 1006, targetTableName);

			} else {
				// Renaming is tried only for input that is a physical table, mutable and
				// temporary, because the rename consumes that table.
				boolean isTable = inputHes.getHiveExampleTable().isTable();
				boolean isImmutable = inputHes.getHiveExampleTable().isImmutable();
				boolean isTemporary = getObsavoNest().isTemporaryTable(inputHes.getHiveExampleTable().getTableName());

				ObsavoFileFormat fileFormat = getHadoopContext().getFileFormat();

				try {
					if (isTable && isTemporary && !isImmutable) {

						String formattedFileFormat = fileFormat.toString();
						// The default format is resolved to the real format so it can be compared
						// with the input table's stored format.
						if (fileFormat.isDefault()) {
							// Translate the default file format to the real format, in which it can
							// be compared to the tables' formats.
							formattedFileFormat = getHiveHandler().getFormattedDefaultFileFormat(getHadoopContext().getMapReduceHDFSHandler());
						}

						// The rename is used only when the input's format equals the format a new
						// table would get; otherwise CREATE TABLE AS SELECT copies the data into
						// the configured format.
						if (formattedFileFormat.equals(getHiveHandler().getTableExtendedMetaData(HadoopExampleSet.getTableName(inputHes)).getFormattedFileFormat())) {

							boolean alterTableSucceeded = false;

							try {
								getHiveHandler().runFastScript(null, false, "ALTER TABLE ? RENAME TO ?", HadoopExampleSet.getTableName(inputHes), targetTableName);
								alterTableSucceeded = true;
							} catch (OperatorException e) {
								// If caused by an SQLException.
								if (e.getCause() instanceof SQLException) {
									// When the rename fails with an SQLException, a substituting
									// script is run, and the rename counts as done only when that
									// script returns false. Any other failure is rethrown.
									alterTableSucceeded = !getHiveHandler().runAlterTableSubstitutingScript(this, HadoopExampleSet.getTableName(inputHes), targetTableName, (SQLException) e.getCause());
								} else {
									throw e;
								}
							}
							if (alterTableSucceeded) {
								// A view under the old name is created pointing at the new table
								// so the input example set still resolves, and the input is marked
								// as no longer a table.
								getHiveHandler().runFastScript(null, false, "CREATE VIEW ? AS SELECT * FROM ?", HadoopExampleSet.getTableName(inputHes), targetTableName);
								inputHes.getHiveExampleTable().setTable(false);
							}
							// UDF dependencies and cost are reset because the data now sits in a
							// stored table.
							inputHes.resetUdfDependencies();
							inputHes.resetOperatorCost();
						} else {
							// The data is copied into a new table stored in the connection's
							// configured format.
							getHiveHandler().runScriptKillable(
									inputHes.getUdfDependencies(),
									null,
									this,
									"CREATE TABLE ? ? AS SELECT * FROM ?",
									targetTableName,
									ObsavoTools.getStoredAs(getHadoopContext().getConnectionEntry()),
									HadoopExampleSet.getTableName(inputHes)
							);
						}

					} else {
						getHiveHandler().runScriptKillable(
								inputHes.getUdfDependencies(),
								null,
								this,
								"CREATE TABLE ? ? AS SELECT * FROM ?",
								targetTableName,
								ObsavoTools.getStoredAs(getHadoopContext().getConnectionEntry()),
								HadoopExampleSet.getTableName(inputHes)
						);
					}
				} catch (HiveTableException e) {
					// Table errors from the create path become operator errors that keep the
					// cause.
					throw new OperatorException(e.getMessage(), e);
				}

				// Set roles
				try {
					// Roles and binominal information are added after the data is written; a
					// failure here is only logged because the table already exists.
					getHiveHandler().addRolesAndBinominals(targetTableName, inputHes.getAttributes());
				} catch (HiveTableException e) {
					LogService.getRoot().warning("Hive add roles error: " + e.toString());
				} catch (OperatorException e) {
					LogService.getRoot().warning("Hive add roles error: " + e.toString());
				}
			}

		}


		// The output is built on the target table using the merged nominal mappings collected
		// above.
		createExampleSet(targetTableName, inputHes, true, null, newMappings);
	}

	/**
	 * A source fits when the types are equal, or when the target is nominal but not binominal. For
	 * example, an integer fits a polynominal target, but only a binominal source fits a binominal
	 * target.
	 */
	public static boolean fitsInto(int sourceValueType, int targetValueType){
		return targetValueType == sourceValueType
				|| (Ontology.ATTRIBUTE_VALUE_TYPE.isA(targetValueType, Ontology.NOMINAL) && targetValueType != Ontology.BINOMINAL);
	}

	/**
	 * Checks metadata, returns {@code null} if table does not exist
	 *
	 * @throws OperatorException
	 */
	public Set<String> checkMetaData(boolean force, HadoopExampleSetMetaData inputMetaData) throws OperatorException {
		Set<String> targetNullAttributes = new HashSet<String>();
		String targetTableName = tableParameterChooser.getTableName();

		try {
			// If the table is missing or its name is unsupported, the cache is cleared and null is
			// returned.
			tableParameterChooser.checkTable(false);
		} catch (UnsupportedTableNameException | HiveTableException e) {
			metaData = null;
			return null;
		}

		if (getObsavoNest() != null) {

			// Check metadata only if forced, or if cached metadata is not valid or not available
			if (force || (metaData == null || previousTableName == null || !targetTableName.equals(previousTableName)) && (getObsavoNest().isConnectionOk() && !getObsavoNest().isConnectionTestRunning())) {
				// The name is recorded before the read; since staleness also tests metaData, a
				// read that leaves metaData null is retried on the next call.
				previousTableName = targetTableName;
				HiveTableExtendedMetaData targetTableExtendedMetaData = null;
				HadoopExampleSetMetaData targetMetaData = null;

				try {

					targetTableExtendedMetaData = getHiveHandler().getTableExtendedMetaData(targetTableName);
					targetMetaData = targetTableExtendedMetaData.buildHadoopExampleSetMetaData();

				} catch (HiveTableException e) {

					// Table does not exist or there is an error reading metadata
					if (!getParameterAsBoolean(PARAMETER_CREATE)) {

						// In a forced run a missing table is fatal; in a non-forced run the input
						// metadata serves as the preview output.
						if (force) {
							throw new UserError(this, 1006, targetTableName);
						} else {
							// Use input metadata as preliminary output
							metaData = getHesMDFromInputPort(getExampleSetInputPort());
							metaData.addToHistory(getExampleSetOutputPort());
							return null;
						}

					} else {
						// Table does not exist, should be created
						if (!force) {
							// Use input metadata as preliminary output
							metaData = getHesMDFromInputPort(getExampleSetInputPort());
							metaData.addToHistory(getExampleSetOutputPort());
						}

						return null;
					}
				}

				if (targetMetaData != null) {

					List<String> partitionKeys = targetTableExtendedMetaData.getPartitionKeys();

					// Table exists and readable: check columns of the table and input metadata
					String errorAttr = null;
					boolean insertNullsQuickFix = false;

					// Create map from attributes to target value types
					Map<String, Integer> attrMap = new HashMap<String, Integer>(targetMetaData.getAllAttributes().size() + 1, 1);
					Iterator<AttributeMetaData> targetIterator = targetMetaData.getAllAttributes().iterator();
					while (targetIterator.hasNext()) {
						AttributeMetaData amd = targetIterator.next();
						attrMap.put(amd.getName().toLowerCase(), amd.getValueType());
					}

					// Find error
					Iterator<AttributeMetaData> sourceIterator = inputMetaData.getAllAttributes().iterator();
					// The first source attribute that is missing from the target or does not fit
					// stops the scan. Attributes that match are removed, so the entries left are
					// target-only columns.
					while (sourceIterator.hasNext()) {
						AttributeMetaData sourceAttr = sourceIterator.next();

						Integer targetType = attrMap.get(sourceAttr.getName().toLowerCase());
						if (targetType == null || !fitsInto(sourceAttr.getValueType(), targetType)) {
							errorAttr = sourceAttr.getName();
							break;
						} else {
							// attr ok, remove from the above map
							attrMap.remove(sourceAttr.getName().toLowerCase());
						}
					}
					if (errorAttr == null && !attrMap.isEmpty()) {
						// Unknown attribute in the target table, which was not found in input data
						if (getParameterAsBoolean(PARAMETER_INSERT_NULLS)) {
							// getting here means, the user wants NULL values to be inserted into this column
							targetNullAttributes = attrMap.keySet();
						} else {
							Iterator<String> attrIter = attrMap.keySet().iterator();
							// Only the first leftover column is reported, and the insert_nulls
							// quick fix is offered for it.
							errorAttr = attrIter.next();
							insertNullsQuickFix = true;
						}
					}

					if (errorAttr != null) {
						// found a mismatching attribute
						if (force) {
							// And force: report exception
							throw new UserError(this, 1007,
									errorAttr,
									(insertNullsQuickFix ? "The target table contains further columns. Use the insert_nulls parameter to allow NULL values to be inserted into these columns that do not exists in the input data set." : "")
							);
						} else {
							// Not forced: set process error, metadata is null
							List<QuickFix> quickFixes = new ArrayList<QuickFix>();
							// The insert_nulls quick fix is listed first when it applies; the
							// table quick fix is always added.
							if (insertNullsQuickFix) {
								quickFixes.add(new ParameterSettingQuickFix(this, PARAMETER_INSERT_NULLS));
							}
							quickFixes.add(new ParameterSettingQuickFix(this, PARAMETER_TABLE));
							addError(new SimpleProcessSetupError(Severity.WARNING,
									getPortOwner(),
									quickFixes,
									"append_into",
									errorAttr,
									(insertNullsQuickFix ? "Use the insert_nulls parameter." : "")
							));
							metaData = null;
							return null;
						}
					} else {

						// Check partitions

						if (targetTableExtendedMetaData.isPartitioned() == MetaDataInfo.YES && !partitionKeys.isEmpty()) {

							// Target table is partitioned
							if (!getParameterAsBoolean(PARAMETER_ENABLE_PARTITIONING)) {
								// A partitioned target needs the partitioning parameter: a forced
								// run throws 1022, and a non-forced run reports a setup error.
								if (force) {
									throw new UserError(this, 1022);
								} else {
									List<QuickFix> quickFixes = new ArrayList<QuickFix>();
									quickFixes.add(new ParameterSettingQuickFix(this, PARAMETER_ENABLE_PARTITIONING));
									addError(new SimpleProcessSetupError(Severity.ERROR,
											getPortOwner(),
											quickFixes,
											"append_partitioned"
									));
									metaData = null;
									return null;								}
							} else {

								// check partition NULL values
								if (!targetNullAttributes.isEmpty()) {
									String errorAttrNullPartitioned = null;
									for (String pColumn : partitionKeys) {
										if (targetNullAttributes.contains(pColumn.toLowerCase())) {
											errorAttrNullPartitioned = pColumn;
											break;
										}
									}

									if (errorAttrNullPartitioned != null) {
										if (force) {
											throw new UserError(this, 1021, errorAttrNullPartitioned);
										} else {
											addError(new SimpleProcessSetupError(Severity.ERROR,
													getPortOwner(),
													"append_partition_nulls",
													errorAttrNullPartitioned
											));
											metaData = null;
											return null;								}
									}
								}

							}
						}
					}
					// ok
				}
				// Only a non-forced run updates the cache, so forced runs from doWork leave the
				// design-time preview untouched.
				if (!force) {
					metaData = targetMetaData;
					metaData.addToHistory(getExampleSetOutputPort());
				}

			}
		}

		// The set is empty unless insert_nulls allowed target-only columns.
		return targetNullAttributes;
	}

	@Override
	public void performAdditionalChecks() {
		super.performAdditionalChecks();
		// Chooser setup errors are added before the table check, so they appear even when that
		// check fails.
		tableParameterChooser.addProcessSetupErrors();

		try {
			if (getObsavoNest() != null && getHiveHandler() != null) {
				try {
					tableParameterChooser.checkTable(false);
				} catch (UnsupportedTableNameException e) {
					// Already checked
				} catch (HiveTableException e) {
					// A missing table drops the cached preview; a warning with table and create
					// quick fixes is added only when create is off.
					metaData = null;
					if (!getParameterAsBoolean(PARAMETER_CREATE)) {
						List<QuickFix> quickFixes = new ArrayList<QuickFix>();
						quickFixes.add(new ParameterSettingQuickFix(this, PARAMETER_TABLE));
						quickFixes.add(new ParameterSettingQuickFix(this, PARAMETER_CREATE));
						addError(new SimpleProcessSetupError(Severity.WARNING, getPortOwner(),
								quickFixes,
								"nonexistent_hive_table",
								tableParameterChooser.getTableName()
						));
					}
				}
			}
		} catch (UndefinedParameterError e) {
			// table and database parameters are set later
		} catch (OperatorException e) {
		}

	}

	/**
	 * Dropping the cached metadata makes the next non-forced check read the target table again.
	 */
	public void clearMetaDataCache() {
		metaData = null;
	}

	@Override
	public int getCost() {
		return 0;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// The version in which table names are canonicalized is listed as an incompatible change.
		return new OperatorVersion[]{TableParameterChooser.VERSION_WITH_CANONICALIZATION};
	}
}
