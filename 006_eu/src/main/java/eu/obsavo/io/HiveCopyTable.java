/*
 * Copies a Hive table into a new one: CREATE TABLE ... LIKE builds the target from the source
 * definition, then INSERT ... SELECT * fills it with the source rows. The source name comes from
 * the inherited table parameter and the target name from a second TableParameterChooser. doWork
 * checks both databases and records whether the target exists. It then rejects a source that is a
 * view or is partitioned, and drops or refuses an existing target according to overwrite before
 * copying.
 */
package eu.obsavo.io;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import eu.obsavo.datahandler.hive.HiveTableExtendedMetaData;
import eu.obsavo.exception.HiveTableException;

import java.util.List;

public class HiveCopyTable extends AbstractTableManagementOperator {

	public static final String PARAMETER_OLD_TABLE = "old_table";
	public static final String PARAMETER_NEW_TABLE = "new_table";
	public static final String PARAMETER_OVERWRITE = "overwrite";
	public static final String PARAMETER_PURGE = "purge_old_table";

	private final TableParameterChooser newTableParameterChooser = new TableParameterChooser(PARAMETER_NEW_TABLE, this, true);

	public HiveCopyTable(OperatorDescription description) {
		super(description, PARAMETER_OLD_TABLE, "Table to copy.", true);
		newTableParameterChooser.setIsSourceTableWrapper(TableParameterChooser.IsSourceTableFunctionWrapper.FALSE);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.addAll(newTableParameterChooser.getParameterTypes("The name of the copied table.", false));
		ParameterType overwrite = new ParameterTypeBoolean(PARAMETER_OVERWRITE, "Determines whether a possibly existing table with the same table name should be overwritten. If set to false an exception is thrown in case of a conflict.",false,false);
		types.add(overwrite);
		ParameterType purge = new ParameterTypeBoolean(PARAMETER_PURGE, "If a table with the same name is found, its associated data will be instantly deleted, without being moved to Trash directory. Please note that" +
				" the chance to restore the table will be lost afterwards.",false,true);
		// Purge is tied to overwrite being true, since it only matters when an existing target
		// gets dropped.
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
		// Starts true and only a HiveTableException from the target check sets it false; an
		// unsupported target name still aborts as a user error.
		boolean tableExists = true;
		try {
			newTableParameterChooser.checkTable(true);
		} catch (TableParameterChooser.UnsupportedTableNameException e) {
			throw e.toUserError(this);
		} catch (HiveTableException e) {
			tableExists = false;
		}

		// Only a YES answer blocks the copy, and any other value from isView or isPartitioned lets
		// it go on; a failed metadata lookup becomes user error 1006 for the source.
		try {
			HiveTableExtendedMetaData htemd = getHiveHandler().getTableExtendedMetaData(oldTableName);
			switch (htemd.isView()) {
				case YES:
					throw new UserError(this, 1024, oldTableName);
			}
			switch (htemd.isPartitioned()) {
				case YES:
					throw new UserError(this, 1025, oldTableName);
			}
		} catch (HiveTableException e) {
			throw new UserError(this, 1006, oldTableName);
		}

		// Names equal ignoring case, for example Sales and sales, skip both the drop and the
		// conflict error. Otherwise overwrite drops the target, with purge read from its own flag,
		// and without overwrite an existing target stops the run.
		if (!oldTableName.equalsIgnoreCase(newTableName)) {
			if (overwrite) {
				getHiveHandler().dropIfExists(newTableName,getParameterAsBoolean(PARAMETER_PURGE));
			} else if (tableExists){
				throw new UserError(this, 1023, newTableName);
			}
		}

		// The target must be created from the source definition before the INSERT can fill it, so
		// these two statements run in this order.
		getHiveHandler().runFastScript(null, false, "CREATE TABLE ? LIKE ?", newTableName, oldTableName);
		getHiveHandler().runScriptKillable(null, null, this, "INSERT INTO TABLE ? SELECT * FROM ?", newTableName, oldTableName);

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
