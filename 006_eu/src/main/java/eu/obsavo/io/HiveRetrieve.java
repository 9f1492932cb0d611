/*
 * Reads a Hive table into an example set on the output port and supplies its preliminary metadata.
 * retrieveTable(false) only loads attribute metadata into the metaData field. retrieveTable(true),
 * called from doWork, builds the example set and goes through a temporary view when a non-default
 * WHERE filter is set. performAdditionalChecks sets tableExists and remembers the last table name,
 * and the transformation rule added in the constructor reads both to decide whether to load
 * metadata before delivering it.
 */
package eu.obsavo.io;

import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HiveRetrieve extends ObsavoOperator {

	public static final String PARAMETER_TABLE = "table";
	public static final String PARAMETER_FILTER = "filter_clause";

	private final TableParameterChooser tableParameterChooser;

	private static final String defaultFilter = "WHERE 1 = 1";
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("output");

	/**
	 * Cached preliminary metadata, filled by retrieveTable(false) and cleared by
	 * clearMetaDataCache or by a failed load in the transformation rule.
	 */
	private MetaData metaData = null;
	/**
	 * Table name from the last completed check, used to reload metadata only when the chosen table
	 * changes.
	 */
	private String previousTableName = null;
	private boolean tableExists;

	public HiveRetrieve(OperatorDescription description) {
		super(description);

		this.tableParameterChooser = new TableParameterChooser(PARAMETER_TABLE, this, false);

		getTransformer().addRule(new MDTransformationRule() {
			@Override
			public void transformMD() {
				// Loads only when nothing is cached and the last check found the table; a failed
				// load is logged, and an empty HadoopExampleSetMetaData is delivered instead.
				if (metaData == null && tableExists) {
					try {
						retrieveTable(false);
					} catch (OperatorException e) {
						metaData = null;
						log("Cannot load preliminary metadata from Retrieve: "+e.toString());
					}
				}
				exampleSetOutput.deliverMD(metaData == null ? new HadoopExampleSetMetaData() : metaData);
			}
		});
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterTypeText type = new ParameterTypeText(
				PARAMETER_FILTER,
				"Here you can specify the WHERE clause of the initial query. It is especially "
						+ "useful if you are querying partitioned tables. Only use this if you know exactly what you are doing.",
				TextType.PLAIN);
		type.setTemplateText(defaultFilter);
		type.setExpert(true);
		types.addAll(tableParameterChooser.getParameterTypes("Input table.", true));
		types.add(type);
		return types;
	}

	public void retrieveTable(boolean force) throws OperatorException {
		String tableName = tableParameterChooser.getTableName();
		String filter = getParameterAsString(PARAMETER_FILTER);
		boolean useFilter = false;
		if (filter != null && !filter.isEmpty()) {
			// Case and all whitespace are ignored when comparing with the default, so for example
			// 'where 1 = 1' becomes WHERE1=1, matches, and counts as no filter.
			useFilter = !(filter.toUpperCase().trim().replaceAll("\\s+","")).equals(defaultFilter.toUpperCase().trim().replaceAll("\\s+",""));
		}

		// A forced run ignores the connection state. A metadata run needs a connection that is OK
		// and not in the middle of a test; otherwise it does nothing and metaData stays as it was.
		if (getObsavoNest() != null && (force || (getObsavoNest().isConnectionOk() && !getObsavoNest().isConnectionTestRunning()))) {

			try {
				if (force) {
					if (useFilter) { // the filter is applied through a temporary view
						// Roles are read from the base table before the view exists, and only
						// attributes with a non-null role are handed to createExampleSet, keyed by
						// name, as special names.
						Map<Attribute, String> attrRoles = getHiveHandler().getTableAttributesWithRole(tableName);
						String newTableName = getTempTableName();
						getHiveHandler().runFastScript(null, false, "CREATE VIEW ? AS SELECT * FROM ? " + filter, newTableName, tableName);
						LinkedHashMap<String,String> specialNames = new LinkedHashMap<>();
						for (final Map.Entry<Attribute, String> attr : attrRoles.entrySet()) {
							if (attr.getValue() != null) {
								specialNames.put(attr.getKey().getName(), attr.getValue());
							}
						}

						createExampleSet(exampleSetOutput, newTableName, null, false, null, null, specialNames, null, null);
					} else {
						createExampleSet(exampleSetOutput, tableName, null, true, null, null, null, null,null);
					}
				} else {
					// May be null, in which case nothing is added to the history and the rule
					// delivers empty metadata.
					metaData = getHiveHandler().getTableAttributeMetaDatas(tableName);
					if (metaData != null) {
						metaData.addToHistory(exampleSetOutput);
					}
				}
			} catch (HiveTableException e) {
				throw new UserError(this, 1006, tableName);
			}
		}
	}

	@Override
	public void doWork() throws OperatorException {
		tableParameterChooser.checkDatabaseUserError();

		try {
			tableParameterChooser.checkTable(true);
		} catch (TableParameterChooser.UnsupportedTableNameException e) {
			throw e.toUserError(this);
		} catch (HiveTableException e) {
			throw e.toUserError(this);
		}
		retrieveTable(true);
	}

	@Override
	public int getCost() {
		return 0;
	}

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		tableParameterChooser.addProcessSetupErrors();

		if (getObsavoNest() == null || getHiveHandler() == null) {
			return;
		}
		try {
			String tableName = tableParameterChooser.getTableName();
			tableExists = true;
			try {
				tableParameterChooser.checkTable(false);
			} catch (TableParameterChooser.UnsupportedTableNameException e) {
				// ignored here
			} catch (HiveTableException e) {
				tableExists = false;
			}
			// Reloads when the table exists and there is no cache, no previous name, or a
			// different name. A missing table instead clears the cache and adds a warning with a
			// quick fix pointing at the table parameter. It then returns before previousTableName
			// is updated.
			if (tableExists && (metaData == null || previousTableName == null || !previousTableName.equals(tableName))) {
				retrieveTable(false);
			} else if (!tableExists) {
				clearMetaDataCache();
				addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), Collections.singletonList(new ParameterSettingQuickFix(HiveRetrieve.this, PARAMETER_TABLE)),"nonexistent_hive_table",tableName));
				return;
			}
			previousTableName = tableName;
		} catch (UndefinedParameterError e) {
			// metadata check is skipped
		} catch (OperatorException e) {
			// metadata check is skipped
		}
	}

	public void clearMetaDataCache() {
		metaData = null;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		return new OperatorVersion[] {
				TableParameterChooser.VERSION_WITH_CANONICALIZATION
		};
	}

}
