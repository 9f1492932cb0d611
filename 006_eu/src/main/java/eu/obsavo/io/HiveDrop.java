/*
 * Drops the Hive table named by the inherited table parameter, optionally with purge. doWork
 * checks the database, then the table. A missing table is either skipped quietly or turned into a
 * user error, depending on fail_if_missing, while an unsupported table name always fails.
 */
package eu.obsavo.io;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

import eu.obsavo.exception.HiveTableException;

import java.util.List;

public class HiveDrop extends AbstractTableManagementOperator {

	public static final String PARAMETER_TABLENAME = "table";
	public static final String PARAMETER_PURGE = "purge";
	public static final String PARAMETER_FAIL_IF_MISSING = "fail_if_missing";

	public HiveDrop(OperatorDescription description) {
		super(description, PARAMETER_TABLENAME, "Table to drop.", false);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType purge = new ParameterTypeBoolean(PARAMETER_PURGE, "The table data will be instantly deleted, without being moved to Trash directory. Please note that" +
				" the chance to restore the table will be lost afterwards.",false,true);
		types.add(purge);

		ParameterType failIfMissing = new ParameterTypeBoolean(PARAMETER_FAIL_IF_MISSING, "Determines whether an exception should be generated if the table is missing, e. g. because it already got deleted in the last run. If set to false nothing happens if this error occurs.",false,false);
		types.add(failIfMissing);

		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		String tableName = getTableNameParameterAsString();
		boolean failIfMissing = getParameterAsBoolean(PARAMETER_FAIL_IF_MISSING);

		checkSourceDatabaseUserError();
		// A HiveTableException from the check marks the table missing; with fail_if_missing false
		// the run carries on and simply skips the drop.
		boolean exists = true;
		try {
			checkSourceTable(true);
		} catch (HiveTableException e) {
			exists = false;
			if (failIfMissing) {
				throw e.toUserError(this);
			}
		} catch (TableParameterChooser.UnsupportedTableNameException e) {
			throw e.toUserError(this);
		}

		// Only reached for a table the check found, so the purge flag is read only when something
		// is actually dropped.
		if (exists) {
			getHiveHandler().dropIfExists(tableName,getParameterAsBoolean(PARAMETER_PURGE));
		}

		dummyPorts.passDataThrough();
	}

	@Override
	public void performAdditionalChecks() {
		super.performAdditionalChecks();
		checkSourceTableAdditionalCheck();
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		return new OperatorVersion[] {
				TableParameterChooser.VERSION_WITH_CANONICALIZATION
		};
	}
}
