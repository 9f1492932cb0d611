/*
 * Opens a dialog for editing advanced connection-setting overrides for one operator and stores the
 * result in the operator's "advanced_override" parameter. When the action runs, it finds a source
 * connection entry, either through the operator's own connection holder or from the parent's
 * Hadoop context, and falls back to a new empty entry. A copy of that entry with its advanced
 * Spark, Hadoop and Hive settings cleared becomes the baseline, and the current overrider is
 * applied to it to build the entry shown in the dialog. If the user returns a changed entry, a new
 * overrider built from the baseline and that result replaces the old one. The overrider is then
 * written back as XML, and a property change is fired under the action key.
 */
package eu.obsavo.operator.connectionoverride;

import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.tools.LogService;

import eu.obsavo.ObsavoConnectionHolder;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.connections.ObsavoConnectionActionHandlerInterface;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.ObsavoConnectionEntryOverrider;
import eu.obsavo.connections.service.ObsavoConnectionService;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.datahandler.HadoopContext;

import java.awt.event.ActionEvent;
import java.util.Set;
import java.util.logging.Level;

/**
 * Connection override action which opens the connection overriding dialog.
 *
 */
public class ConnectionOverrideAction extends ResourceAction {

    /**
     * Null until a constructor or setOperator supplies it, and while it is null
     * loggedActionPerformed does nothing.
     */
    private Operator operator;

    /**
     * Leaves operator unset, so a caller must use setOperator before the action can have any
     * effect.
     */
    ConnectionOverrideAction() {
        super("advanced_override");
    }

    public ConnectionOverrideAction(Operator operator) {
        super("advanced_override");
        this.operator = operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    @Override
    public void loggedActionPerformed(ActionEvent e) {
        if(operator == null) {
            return;//If there's no operator specified nothing will happen
        }
        try {
            //Get the connection entry
            ObsavoConnectionEntry sourceConnection = null;
            if (operator instanceof ObsavoConnectionHolder.ObsavoConnectionParameterHandler) {
                //If the operator is a Obsavo operator which works with the registered connections
                ObsavoConnectionHolder.ObsavoConnectionParameterHandler parameterHandler = (ObsavoConnectionHolder.ObsavoConnectionParameterHandler) operator;
                try {
                    // The name is read first, and the lookup comes after the service is
                    // initialised and any repository connection is registered, so a connection
                    // registered here can be found by that name.
                    String obsavoConnectionString = parameterHandler.getConnectionHolder().getSelectedObsavoConnectionName();
                    //Registering the connection
                    ObsavoConnectionService.getInstance().init();
                    parameterHandler.getConnectionHolder().registerRepositoryConnectionIfSpecified();
                    sourceConnection = ObsavoConnectionService.getInstance().getConnectionEntry(obsavoConnectionString);
                } catch (Exception ex) {
                    LogService.getRoot().log(Level.FINE, "No valid connection defined", ex);
                }
            } else {
                //Otherwise the connection is taken from the hadoop context of the parent
                HadoopContext parentHadoopContext = ObsavoOperator.getHadoopContext(operator.getParent());
                if (parentHadoopContext != null) {
                    sourceConnection = parentHadoopContext.getConnectionEntry();
                }
            }
            if(sourceConnection == null) {
                //If even the parents don't have a valid connection entry, then we create a new one
                sourceConnection = new ObsavoConnectionEntry();
            }
            //Opening the dialog

            ObsavoConnectionActionHandlerInterface rcahi = new ObsavoConnectionActionHandlerInterface() {
                // The handler passed to the dialog gives only stub answers: no names, no test
                // thread, no running or last test, and no selected entry.
                @Override
                public Set<String> getNonSelectedConnectionNames() {
                    return null;
                }

                @Override
                public ProgressThread getConnectionTestProgressThread() {
                    return null;
                }

                @Override
                public boolean isPerformingTest() {
                    return false;
                }

                @Override
                public void stopTest(ObsavoConnectionEntry.ConnectionEntryProvider entryProvider) {
                }

                @Override
                public ObsavoTestContext getLastTestContext() {
                    return null;
                }

                @Override
                public ObsavoConnectionEntry getSelectedEntry() {
                    return null;
                }
            };
            //Drop all advanced settings on a copy, so 'sourceConnection' itself is not modified
            ObsavoConnectionEntry original = ObsavoConnectionEntry.copyEntry(sourceConnection);
            // The baseline keeps only the non-advanced fields, so after the stored overrider is
            // applied, the advanced settings shown come from the overrides alone.
            original.getAdvancedSparkSettings().clear();
            original.getAdvancedHadoopSettings().clear();
            original.getAdvancedHiveSettings().clear();

            // If this parameter type is not a ParameterTypeConnectionOverride, the cast throws and
            // the outer catch logs it, leaving everything unchanged.
            ParameterTypeConnectionOverride parameterCaller = (ParameterTypeConnectionOverride) operator.getParameterType("advanced_override");

            ObsavoConnectionEntry sentIn = parameterCaller.getConnectionEntryOverrideRaw().override(original);

            ObsavoConnectionEntry outputted = ConnectionOverrideDialog.openAdvancedConnectionDialogReturnIfConfirmed(sentIn, parameterCaller.getConnectionEntryOverrideRaw(), sourceConnection, false, rcahi, operator.getName());
            // A null result, or one equal to the entry that was sent in, leaves the overrider and
            // the parameter untouched.
            if (outputted != null && !sentIn.isTheSameAs(outputted)) {
                ObsavoConnectionEntryOverrider originalOverrider = parameterCaller.getConnectionEntryOverrideRaw();
                // The new overrider is built from the same cleared baseline and the dialog output,
                // and it replaces the old overrider instead of stacking on top of it.
                ObsavoConnectionEntryOverrider newOverrider = new ObsavoConnectionEntryOverrider(original, outputted);
                parameterCaller.setObsavoConnectionEntryOverrider(newOverrider);
                // The XML is generated after the overrider is swapped, so the parameter reflects
                // the new overrides.
                operator.setParameter("advanced_override", parameterCaller.generateConnectionEntryOverrideIntoXML());
                // The editor's button listens for this key and recomputes its override count.
                firePropertyChange(getKey(), originalOverrider, newOverrider);//We fire the event so the parameter UI can be updated
            }
        } catch (Exception ex) {
            // A failure at any step is logged at FINE and swallowed; if it happens before
            // setParameter, the operator keeps its old value.
            LogService.getRoot().log(Level.FINE, "Error with Connection override action", ex);
        }
    }
}
