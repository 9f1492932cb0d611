package eu.obsavo.io;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.hive.HiveStaticUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class produces a parameter type which provides one of the existing Hive tables, together with its database.
 *
 */
public class TableParameterChooser {

    /**
     * Exception to be thrown when a Hive table name has an unsupported type, e.g., not in a canonical form.
     */
    static public class UnsupportedTableNameException extends Exception {
        private static final long serialVersionUID = 8242814278018856668L;

        private final String tableName;

        public UnsupportedTableNameException(String tableName) {
            super("Unsupported table name: " + tableName);
            this.tableName = tableName;
        }

        public String getTableName() {
            return tableName;
        }

        /**
         * Converts this exception to a SolreVex user error.
         *
         * @param operator  The operator that throws this exception.
         * @return  The {@link UserError} representation of this exception.
         */
        public UserError toUserError(Operator operator) {
            return new UserError(operator, 1509, tableName);
        }
    }

    /**
     * Wraps a function answering the question whether tables handled by this chooser already exist or not.
     */
    static public interface IsSourceTableFunctionWrapper {
        /**
         * Returns true in case the table is already created.
         * @return true in case the table is already created, false otherwise.
         */
        boolean isSourceTable();

        /**
         * These are shared fixed answers. TRUE is the default for every chooser.
         */
        public static final IsSourceTableFunctionWrapper TRUE = new IsSourceTableFunctionWrapper() {
            @Override
            public boolean isSourceTable() {
                return true;
            }
        };

        public static final IsSourceTableFunctionWrapper FALSE = new IsSourceTableFunctionWrapper() {
            @Override
            public boolean isSourceTable() {
                return false;
            }
        };
    }

    /**
     * Processes with a compatibility level above this version read the table name unchanged and
     * reject non-canonical names for tables that are not source tables. Lower levels get the name
     * canonicalized instead.
     */
    public static final OperatorVersion VERSION_WITH_CANONICALIZATION = new OperatorVersion(7, 1, 0);

    public static final String USE_DEFAULT_DATABASE_KEY = "use_default_database";
    public static final String DATABASE_KEY = "database";
    public static final String KEY_POSTFIX = "_for_";

    private final String tableKey;
    private final String useDBKey;
    private final String databaseKey;
    private final ObsavoOperator operator;
    private IsSourceTableFunctionWrapper isSourceTableWrapper;

    public TableParameterChooser(String tableKey, ObsavoOperator operator, boolean addPostFix) {
        // Until a caller sets another wrapper, every table counts as a source table, so checkTable
        // never rejects a name as non-canonical.
        this.isSourceTableWrapper = IsSourceTableFunctionWrapper.TRUE;

        this.tableKey = tableKey;
        // With the postfix, several choosers on one operator get distinct keys. For example,
        // tableKey "input_table" gives "use_default_database_for_input_table" and
        // "database_for_input_table".
        if (addPostFix) {
            this.useDBKey = USE_DEFAULT_DATABASE_KEY + KEY_POSTFIX + tableKey;
            this.databaseKey = DATABASE_KEY + KEY_POSTFIX + tableKey;
        } else {
            this.useDBKey = USE_DEFAULT_DATABASE_KEY;
            this.databaseKey = DATABASE_KEY;
        }
        this.operator = operator;
    }

    /**
     * Produces the parameter types to choose a table name from Hive.
     *
     * @param tableHelpString   The description of the parameter.
     * @param suggestExistingTables Whether existing tables are offered as suggestions for the table name.
     * @return the parameter types to choose a table name from Hive.
     */
    public List<ParameterType> getParameterTypes(String tableHelpString, boolean suggestExistingTables) {
        List<ParameterType> types = new ArrayList<>();
        ParameterType tableName;
        if (suggestExistingTables) {
            tableName = new ParameterTypeSuggestion(
                    tableKey,
                    tableHelpString,
                    new HiveSuggestionProvider(operator, this, HiveSuggestionProvider.ProvisionType.TABLE_NAMES), false);
        } else {
            tableName = new ParameterTypeString(tableKey, tableHelpString, false);
        }

        ParameterType databaseType = new ParameterTypeSuggestion(
            getDatabaseKey(),
            "Name of the database being used.",
            new HiveSuggestionProvider(operator, this, HiveSuggestionProvider.ProvisionType.DATABASE_NAMES),
            false);
        // The database parameter may stay empty. getDatabaseName then returns null and the
        // connection's database is used.
        databaseType.setOptional(true);
        // The database field is shown only while the use-default-database flag is false.
        databaseType.registerDependencyCondition(new BooleanParameterCondition(operator, getUseDBKey(), true, false));

        // Parameters are listed as flag, database, then table. The flag defaults to true, so the
        // connection's database is used unless the user opts out.
        types.add(new ParameterTypeBoolean(getUseDBKey(), "Use the database specified in the connection.", true));
        types.add(databaseType);
        types.add(tableName);

        return types;
    }

    /**
     * The name of the used Hive database according to parameter settings of this TableParameterChooser.
     *
     * @return  The name of the used Hive database.
     */
    public String getDatabaseName() {
        // Null means "use the connection's database". Callers then use the handler overloads
        // without a database argument.
        if (operator.getParameterAsBoolean(getUseDBKey())) {
            return null;
        } else {
            try {
                return operator.getParameter(getDatabaseKey());
            } catch (UndefinedParameterError e) {
                // An unset database parameter is treated like the default database rather than as
                // an error.
                return null;
            }
        }
    }

    /**
     * The name of the selected Hive table according to parameter settings of this TableParameterChooser.
     * Used database name is prefixed to table name with a dot separator (dbName.tableName).
     *
     * @return  The name of the selected Hive table with the resolved database name as a prefix.
     * @throws UndefinedParameterError  In case parameters are missing or undefined.
     */
    public String getTableName() throws UndefinedParameterError {
        String tableName = getTableBaseName();
        String usedDatabase = getDatabaseName();
        if (usedDatabase != null) {
            // For example, database "sales" and base name "orders" give "sales.orders". With no
            // database chosen the result is just "orders".
            tableName = usedDatabase + "." + tableName;
        }
        return tableName;
    }


    /**
     * The name of the selected Hive table according to parameter settings of this TableParameterChooser.
     * The table name is returned without the database name prefix.
     *
     * @return  The name of the selected Hive table.
     * @throws UndefinedParameterError  In case parameters are missing or undefined.
     */
    public String getTableBaseName() throws UndefinedParameterError {
        String tableName;
        // The two branches are the reverse of the canonical-name check in checkTable.
        // Canonicalization is applied only at the older compatibility levels.
        if (operator.getCompatibilityLevel().isAbove(VERSION_WITH_CANONICALIZATION)) {
            tableName = operator.getParameterAsHiveTableName(tableKey);
        } else {
            tableName = operator.getParameterAsCanonicalizedHiveTableName(this);
        }
        return tableName;
    }

    /**
     * Checks if the selected table exists. If this TableParameterChooser is not in the isSourceTable state
     * then it does not accept non-canonical table names.
     *
     * @param forceCacheReload If true the tables and databases are reloaded from DB, otherwise their respective caches are used.
     * @throws OperatorException    In case of an operation error.
     * @throws UnsupportedTableNameException    In case of an non-canonical table name, when the table is not a source table.
     * @throws HiveTableException   In case the table does not exist.
     */
    public void checkTable(boolean forceCacheReload) throws OperatorException, UnsupportedTableNameException, HiveTableException {
        String tableName = getTableBaseName();
        // The canonical-name check runs only at the newer compatibility level and only for tables
        // that are not source tables. The name is checked before the table is looked up.
        if (operator.getCompatibilityLevel().isAbove(VERSION_WITH_CANONICALIZATION) && !isSourceTable()) {
            if (!HiveStaticUtils.isCanonicalTableName(tableName)) {
                throw new UnsupportedTableNameException(tableName);
            }
        }

        boolean exists;
        String usedDatabase = getDatabaseName();
        if (usedDatabase == null) {
            // Existence is looked up in the connection's database when none is chosen.
            exists = operator.getHiveHandler().hiveObjectExists(tableName, forceCacheReload);
        } else {
            exists = operator.getHiveHandler().hiveObjectExists(tableName, forceCacheReload, usedDatabase);
        }
        if (!exists) {
            throw new HiveTableException(tableName).withProblemType(HiveTableException.ProblemType.TABLE_NOT_FOUND);
        }
    }

    /**
     * Checks whether the selected database name is valid, the currently selected database exists.
     * In case, no database name is set, the current database is used, then returns true.
     * @param forceCacheReload If true the tables and databases are reloaded from DB, otherwise their respective caches are used.
     * @return true in case of a valid database.
     * @throws OperatorException    In case of an operation error.
     */
    public boolean checkDB(boolean forceCacheReload) throws OperatorException {
        // Short-circuit: a null database is always valid and no lookup is made. Otherwise the
        // database parameter is read a second time for the check.
        return getDatabaseName() == null || operator.getHiveHandler().databaseExists(getDatabaseName(), forceCacheReload);
    }

    /**
     * Checks whether the Hive database name is valid, the currently selected database exists.
     * In case, no database name is set, the current database is used, then returns true.
     * @throws OperatorException    In case of database does not exist error.
     */
    public void checkDatabaseUserError() throws OperatorException {
        // Forces a reload at run time, unlike the cached check used for setup errors.
        if (!checkDB(true)) {
            throw new UserError(operator, 1030, getDatabaseName());
        }
    }

    /**
     * Adds process setup errors regarding the table name to the {@link ObsavoOperator}.
     */
    public void addProcessSetupErrors() {
        // Without a connection no setup errors are reported at all.
        if ((operator.getObsavoNest()==null) || (operator.getHiveHandler()==null)) {
            return;
        }
        try {
            // Check DB
            if (!checkDB(false)) {
                // A missing database is only a warning. The quick fixes let the user either change
                // the database or switch back to the default.
                List<QuickFix> quickFixes = new ArrayList<>();
                quickFixes.add(new ParameterSettingQuickFix(operator, getDatabaseKey()));
                quickFixes.add(new ParameterSettingQuickFix(operator, getUseDBKey()));
                operator.addError(
                        new SimpleProcessSetupError(
                                ProcessSetupError.Severity.WARNING,
                                operator.getPortOwner(),
                                quickFixes,
                                "nonexistent_hive_database",
                                getDatabaseName()));
            }

            // Check table
            try {
                // A table that is not found adds no setup error. Undefined parameters and other
                // operator errors are also dropped silently.
                checkTable(false);
            } catch (UnsupportedTableNameException e) {
                // A non-canonical name is an error, with the quick fix pointing at the table
                // parameter.
                operator.addError(
                        new SimpleProcessSetupError(
                                ProcessSetupError.Severity.ERROR,
                                operator.getPortOwner(),
                                Collections.singletonList(new ParameterSettingQuickFix(operator, getTableKey())),
                                "invalid_hive_table_name",
                                getTableBaseName()));
            } catch (HiveTableException e1) {
                // Nothing
            }
        } catch (UndefinedParameterError e) {
            // Nothing
        } catch (OperatorException e) {
            // Nothing
        }
    }

    public String getUseDBKey() {
        return useDBKey;
    }

    public String getDatabaseKey() {
        return databaseKey;
    }

    public String getTableKey() {
        return tableKey;
    }

    /**
     * Indicates that the chosen table is already created.
     *
     * @return true in case the chosen table is already created, false otherwise.
     */
    private boolean isSourceTable() {
        return isSourceTableWrapper.isSourceTable();
    }

    public void setIsSourceTableWrapper(IsSourceTableFunctionWrapper isSourceTableWrapper) {
        this.isSourceTableWrapper = isSourceTableWrapper;
    }

    /**
     * Returns the wrapper last set, or TRUE by default.
     */
    public IsSourceTableFunctionWrapper getTableExistWrapper() {
        return isSourceTableWrapper;
    }
}
