/*
 * Renames a Hive table with the same checks as the copy operator, ending in a single rename call
 * on the Hive handler. The old name comes from the inherited table parameter and the new one from
 * a second TableParameterChooser. A source that is a view is rejected, while partitioning is not
 * checked here. An existing target is dropped when overwrite is set and otherwise stops the run
 * with a user error.
 */
package eu.obsavo.io;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import eu.obsavo.exception.HiveTableException;

import java.util.List;

/**
 * Hive operator for renaming tables.
 */
public class HiveRenameTable extends AbstractTableManagementOperator {

	public static final String PARAMETER_OLD_TABLE = "old_table";
	public static final String PARAMETER_NEW_TABLE = "new_table";
	public static final String PARAMETER_OVERWRITE = "overwrite";
	public static final String PARAMETER_PURGE = "purge_old_table";

	/**
	 * Chooser for the new name, flagged as not a source table in the constructor.
	 */
	private final TableParameterChooser newTableParameterChooser = new TableParameterChooser(PARAMETER_NEW_TABLE, this, true);

	public HiveRenameTable(OperatorDescription description) {
		super(description, PARAMETER_OLD_TABLE, "Table to rename.", true);
		newTableParameterChooser.setIsSourceTableWrapper(TableParameterChooser.IsSourceTableFunctionWrapper.FALSE);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.addAll(newTableParameterChooser.getParameterTypes("The new table name.",false));
		ParameterType overwrite = new ParameterTypeBoolean(PARAMETER_OVERWRITE, "Determines whether a possibly existing table with the same table name should be overwritten. If set to false an exception is thrown in case of a conflict.",false,false);
		types.add(overwrite);
		ParameterType purge = new ParameterTypeBoolean(PARAMETER_PURGE, "If a table with the same name is found, its associated data will be instantly deleted, without being moved to Trash directory. Please note that" +
				" the chance to restore the table will be lost afterwards.",false,true);
		// Purge is tied to overwrite being true; it only matters when an existing target gets
		// dropped.
		purge.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_OVERWRITE, false, true));
		types.add(purge);
		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		String oldTableName = getTableNameParameterAsString();
		String newTableName = newTableParameterChooser.getTableName();

		checkSourceDatabaseUserError();
		newTableParameterChooser.checkDatabaseUserError();

		boolean overwrite = getParameterAsBoolean(PARAMETER_OVERWRITE);
		// Only a HiveTableException from the target check sets this false; an unsupported target
		// name aborts at once.
		boolean tableExists = true;
		try {
			newTableParameterChooser.checkTable(true);
		} catch (TableParameterChooser.UnsupportedTableNameException e) {
			throw e.toUserError(this);
		} catch (HiveTableException e) {
			tableExists = false;
		}


		try {
			// Only YES from isView aborts. A failed lookup of the source becomes user error 1006
			// before any drop happens, so a missing source never leads to the existing target
			// being removed.
			MetaDataInfo mdi = getHiveHandler().getTableExtendedMetaData(oldTableName).isView();
			switch (mdi) {
				case YES:
					throw new UserError(this, 1024, oldTableName);
			}
		} catch (HiveTableException e) {
			throw new UserError(this, 1006, oldTableName);
		}

		// Names equal ignoring case, for example Orders and ORDERS, skip both the drop and the
		// conflict error.
		if (!oldTableName.equalsIgnoreCase(newTableName)) {
			if (overwrite) {
				getHiveHandler().dropIfExists(newTableName,getParameterAsBoolean(PARAMETER_PURGE));
			} else if (tableExists){
				throw new UserError(this, 1023, newTableName);
			}
		}

		getHiveHandler().rename(this, oldTableName, newTableName);

		dummyPorts.passDataThrough();
	}

	@Override
	public void performAdditionalChecks() {
		super.performAdditionalChecks();
		checkSourceTableAdditionalCheck();
		newTableParameterChooser.addProcessSetupErrors();
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		return new OperatorVersion[] {
				TableParameterChooser.VERSION_WITH_CANONICALIZATION
		};
	}
}
