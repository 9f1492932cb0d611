/*
 * Quick fixes for choosing the Obsavo connection of a connection parameter handler. The
 * constructor reads the handler's current "connection" value, which becomes both the fix label
 * argument and the dialog's initial entry. Applying the fix shows the connection dialog, writes
 * the chosen entry back only on confirmation, resets the holder's previous connection and
 * revalidates the process in the main frame. The static helper builds these fixes for an operator
 * from its closest ObsavoNest and closest ConnectionOverrideProvider ancestors.
 */
package eu.obsavo.operator.ports.quickfix;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.quickfix.AbstractQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.ConnectionOverrideProvider;
import eu.obsavo.ObsavoConnectionHolder;
import eu.obsavo.ObsavoNest;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.connections.ObsavoConnectionDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * QuickFix for opening the Obsavo Connection dialog, which selects the Obsavo Connection to use for a given
 * connection parameter handler.
 *
 */
public class ObsavoConnectionQuickFix extends AbstractQuickFix {

    private final ObsavoConnectionHolder.ObsavoConnectionParameterHandler connectionParameterHandler;
    /**
     * Connection entry name read at construction; stays null when the handler is null, has no
     * "connection" parameter, or the value is undefined.
     */
    private String connectionEntryStr;

    public ObsavoConnectionQuickFix(ObsavoConnectionHolder.ObsavoConnectionParameterHandler connectionParameterHandler) {
        super(5, false, "manage_connections");
        this.connectionParameterHandler = connectionParameterHandler;
        // An undefined connection value is not an error here; the fix is still built, with a null
        // label argument and no preselected entry.
        try {
            if (connectionParameterHandler != null && connectionParameterHandler.getParameter("connection") != null) {
                connectionEntryStr = connectionParameterHandler.getParameterAsString("connection");
            }
        } catch (UndefinedParameterError e) {
        }
        seti18nKey("manage_connections", connectionEntryStr);
    }

    @Override
    public void apply() {
        ObsavoConnectionDialog dialog = new ObsavoConnectionDialog(connectionEntryStr);
        dialog.setVisible(true);
        // The parameter changes only when the dialog reports confirmation; cancelling keeps the
        // old connection.
        if (dialog.wasConfirmed()) {
            connectionParameterHandler.setParameter("connection", dialog.getDisplayedObsavoConnectionEntryName());
        }
        // Runs whether or not the dialog was confirmed, followed by revalidation so the process
        // errors are computed again.
        connectionParameterHandler.getConnectionHolder().resetPreviousConnection();
        SolreVexGUI.getMainFrame().validateProcess(true);
    }

    /**
     * Returns at most two fixes: the closest ObsavoNest first, then the closest override provider.
     * The list is empty when the operator has neither ancestor.
     */
    public static List<QuickFix> getConnectionOrOverrideQuickFixes(Operator operator) {
        ArrayList<QuickFix> retList = new ArrayList<>();
        // The nest is passed straight to the constructor, so it serves as its own connection
        // parameter handler.
        ObsavoNest closestObsavoNest = ObsavoOperator.findClosestParentOfClassType(operator, ObsavoNest.class);
        if (closestObsavoNest != null)
            retList.add(new ObsavoConnectionQuickFix(closestObsavoNest));
        ConnectionOverrideProvider closestProviderOperator = ObsavoOperator.findClosestParentOfClassType(operator, ConnectionOverrideProvider.class);
        // The provider is cast to Operator because generateQuickFix takes an operator.
        if (closestProviderOperator != null)
            retList.add(ConnectionOverrideProvider.generateQuickFix((Operator) closestProviderOperator));
        return retList;
    }

}
