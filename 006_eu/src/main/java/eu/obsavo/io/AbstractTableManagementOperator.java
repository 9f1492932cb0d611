/*
 * Gives operators that act on a Hive table a table parameter, checks on the database and the
 * table, and a pair of through-ports that pass data on unchanged. The table parameter, the
 * database check and the table-name lookup all go through one TableParameterChooser built in the
 * constructor. Subclasses call the protected check methods. checkSourceTableAdditionalCheck runs
 * only when a nest and a Hive handler are present, and it turns a missing source table into a
 * warning with a quick fix for the table parameter. The cost is zero.
 */
package eu.obsavo.io;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError.Severity;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.io.TableParameterChooser.UnsupportedTableNameException;

import java.util.Collections;
import java.util.List;

/**
 *
 * An abstract base class for table management operators.
 *
 *
 */
public abstract class AbstractTableManagementOperator extends ObsavoOperator {

	private final String tableParamName;
	private final String tableHelp;
	private final TableParameterChooser tableParameterChooser;

	/**
	 * Field initializers run before the constructor body, so the port pair already exists when the
	 * constructor starts it and builds its pass-through rule.
	 */
	protected PortPairExtender dummyPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());

	public AbstractTableManagementOperator(OperatorDescription description, String tableParamName, String tableHelp, boolean multipleTableParams) {
		super(description);

		this.tableHelp = tableHelp;
		this.tableParamName = tableParamName;
		tableParameterChooser = new TableParameterChooser(tableParamName, this, multipleTableParams);

		// The extender is started, and its pass-through rule is added to the transformer, so
		// metadata on the paired ports is passed on during setup checks.
		dummyPorts.start();
		getTransformer().addRule(dummyPorts.makePassThroughRule());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(tableParameterChooser.getParameterTypes(tableHelp, true));
		return types;
	}

	@Override
	public int getCost() {
		return 0;
	}

	/**
	 * Checks whether source database is set/valid
	 *
	 * @throws OperatorException
	 */
	protected void checkSourceDatabaseUserError() throws OperatorException {
		tableParameterChooser.checkDatabaseUserError();
	}

	/**
	 * Returns the source table name based on parameters
	 *
	 * @throws UndefinedParameterError
	 */
	public String getTableNameParameterAsString() throws UndefinedParameterError {
		return tableParameterChooser.getTableName();
	}

	/**
	 * Checks whether source table is set and valid
	 *
	 * @throws OperatorException
	 * @throws UnsupportedTableNameException
	 * @throws HiveTableException
	 */
	protected void checkSourceTable(boolean force) throws OperatorException, UnsupportedTableNameException, HiveTableException {
		tableParameterChooser.checkTable(force);
	}

	/**
	 * Additional check that the source table exists in the Hive database
	 */
	protected void checkSourceTableAdditionalCheck() {
		// Without a nest or a Hive handler there is nothing to check against, so the check is
		// skipped without an error.
		if (getObsavoNest() != null && getHiveHandler() != null) {
			try {
				// Parameter setup errors are added first, so they are reported even when reading
				// the table name or checking the table throws.
				tableParameterChooser.addProcessSetupErrors();
				String tableName = getTableNameParameterAsString();
				try {
					// Because force is false, the chooser does a non-forced check here.
					checkSourceTable(false);
				} catch (UnsupportedTableNameException e) {
					// Already checked
				} catch (HiveTableException e) {
					// A missing table is a warning only when the wrapper reports a source table;
					// subclasses can override the wrapper so that a table which will be created is
					// not flagged.
					if (tableParameterChooser.getTableExistWrapper().isSourceTable()) {
						addError(new SimpleProcessSetupError(Severity.WARNING, getPortOwner(), Collections.singletonList(new ParameterSettingQuickFix(this, tableParamName)), "nonexistent_hive_table", new Object[] {tableName}));
					}
				}
			} catch (UndefinedParameterError e) {
				// table and database parameters are set later
			} catch (OperatorException e) {
			}
		}
	}

}
