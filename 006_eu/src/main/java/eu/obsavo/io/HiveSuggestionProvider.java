/*
 * Supplies suggestion lists of Hive database names or table names for a parameter, using the Hive
 * handler of the operator it was built with. The table list is scoped by the database name read
 * from the linked TableParameterChooser, where null means the connection's own database. The
 * refresh action clears the handler's object list cache and, for retrieve or append operators,
 * their metadata cache. It then reloads the lists with force set and asks the main frame to
 * revalidate the process.
 */
package eu.obsavo.io;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ProgressListener;

import eu.obsavo.ObsavoOperator;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

/**
 * Provides suggested existing objects (tables, databases) in the current Hive connection.
 */
public class HiveSuggestionProvider implements SuggestionProvider<String> {

    /**
     * Provision type.
     */
    public static enum ProvisionType {
        /**
         * Each constant carries the resource key used to build the refresh action in getAction.
         */
        DATABASE_NAMES("hive.refresh_databases"),
        TABLE_NAMES("hive.refresh_tables");

        private final String resourceActionKey;

        private ProvisionType(String resourceActionKey) {
            this.resourceActionKey = resourceActionKey;
        }

        public String getResourceActionKey() {
            return resourceActionKey;
        }
    }

    public final transient ObsavoOperator operator;
    public final transient TableParameterChooser tableParameterChooser;
    private final ProvisionType provisionType;

    public HiveSuggestionProvider(ObsavoOperator operator, TableParameterChooser tableParameterChooser, ProvisionType provisionType) {
        Objects.requireNonNull(provisionType);
        this.operator = operator;
        this.tableParameterChooser = tableParameterChooser;
        this.provisionType = provisionType;
    }

    @Override
    public List<String> getSuggestions(Operator op, ProgressListener pl) {
        // The operator and progress listener passed in are not used; suggestions come from the
        // stored operator, with force false so cached lists may answer.
        return getSuggestions(false);
    }

    private List<String> getSuggestions(boolean force) {
        try {
            String dbName = tableParameterChooser.getDatabaseName();
            // Without a Obsavo nest or Hive handler there is nothing to query, so an empty list is
            // offered instead of an error.
            if ((operator.getObsavoNest()==null) || (operator.getHiveHandler()==null)) {
                return new Vector<>();
            }
            switch (provisionType) {
            case DATABASE_NAMES: return new Vector<>(operator.getHiveHandler().getDatabaseList(true, force));
            case TABLE_NAMES:
                // getDatabaseName returns null when the default database is selected or the
                // database parameter is undefined, so the unscoped table list is requested.
                if (dbName == null) {
                    return new Vector<>(operator.getHiveHandler().getTableList(true, force));
                } else {
                    return new Vector<>(operator.getHiveHandler().getTableList(true, force, dbName));
                }
            default: throw new RuntimeException("Unknown ProvisionType");
            }
        } catch (OperatorException e) {
            // Lookup failures are logged at fine level and turned into an empty list, so no error
            // reaches the caller.
            LogService.getRoot().fine(e.toString());
            return new Vector<>();
        }
    }

    @Override
    public ResourceAction getAction() {
        // The instance initializer sets the action's display name to an empty string.
        return new ResourceAction(true, provisionType.getResourceActionKey()) {
            private static final long serialVersionUID = 5287233692939242386L;
            {this.putValue(NAME, "");}

            @Override
            public void loggedActionPerformed(ActionEvent e) {
                if ((operator.getObsavoNest()!=null) && (operator.getHiveHandler()!=null)) {
                    operator.getHiveHandler().clearObjectListCache();
                    if (operator instanceof HiveRetrieve) {
                        ((HiveRetrieve) operator).clearMetaDataCache();
                    } else if (operator instanceof HiveAppend) {
                        ((HiveAppend) operator).clearMetaDataCache();
                    }
                }
                // The result is discarded; the call only reloads the handler's lists with force
                // set, and it still runs when no nest or handler exists, returning an empty list.
                getSuggestions(true);
                SolreVexGUI.getMainFrame().validateProcess(true);
            }
        };
    }

}
