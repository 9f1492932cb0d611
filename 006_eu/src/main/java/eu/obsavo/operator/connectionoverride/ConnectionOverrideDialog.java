/*
 * Shows the connection editor limited to the fields that can be overridden for one operator, and
 * flags each difference from the initial connection as an undoable issue. The constructor hides
 * parameters that cannot be overridden, removes the global and server tabs and clears the tests of
 * four tabs. It then adds issues for the overrides that already exist. A parameter observer and
 * one listener per advanced table recompute issues as the user edits.
 * openAdvancedConnectionDialogReturnIfConfirmed edits a copy of the source entry, while the export
 * button merges the edits into the initial entry and saves the result as a new named connection.
 */
package eu.obsavo.operator.connectionoverride;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.Parameters;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import eu.obsavo.ObsavoTools;
import eu.obsavo.connections.KeyValueEnableElement;
import eu.obsavo.connections.ObsavoConnectionActionHandlerInterface;
import eu.obsavo.connections.ObsavoConnectionDialog;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.ObsavoConnectionEntryOverrider;
import eu.obsavo.connections.SparkResourceAllocationPolicy;
import eu.obsavo.connections.editor.model.KeyValueEnabledTableModel;
import eu.obsavo.connections.editor.model.issues.AdvancedParameterIssue;
import eu.obsavo.connections.editor.model.issues.ConnectionFieldIssue;
import eu.obsavo.connections.editor.model.issues.UndoableConnectionFieldIssue;
import eu.obsavo.connections.editor.model.tabs.TabKey;
import eu.obsavo.connections.editor.view.ConnectionEditorDialog;
import eu.obsavo.connections.service.ObsavoConnectionService;
import eu.obsavo.connections.service.ObsavoOnSiteConnectionService;
import eu.obsavo.spark.SparkVersion;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.commons.lang3.StringUtils;

/**
 * The class extends from the "Edit connection" dialog.
 * 
 */
public class ConnectionOverrideDialog extends ConnectionEditorDialog {
    private static String RESOURCE_OVERRIDE_SAVE_I18NKEY = "override.save";
    private static String RESOURCE_OVERRIDE_BASE_I18NKEY = "gui.action.override.save";
    /**
     * Resolves to "gui.action.override.save.inputDialog"; the export action appends ".message",
     * ".title" and ".icon" to read the prompt texts.
     */
    private static String RESOURCE_OVERRIDE_INPUT_DIALOG_I18NKEY = RESOURCE_OVERRIDE_BASE_I18NKEY + ".inputDialog";
    private static String RESOURCE_OVERRIDE_ERROR_DIALOG_I18NKEY = RESOURCE_OVERRIDE_BASE_I18NKEY + ".errorDialog";

    /**
     * The connection as it was before overriding; edited values are compared against it, and the
     * exported connection is built from it.
     */
    private final ObsavoConnectionEntry initialEntry;
    
    /**
     * The entry argument is the edited copy shown in the view, and initialOverrides lists the
     * fields that already differ from initialEntry when the dialog opens.
     */
    private ConnectionOverrideDialog(ObsavoConnectionEntry entry, ObsavoConnectionEntryOverrider initialOverrides, ObsavoConnectionEntry initialEntry, boolean checkFields, ObsavoConnectionActionHandlerInterface actionHandler, String operatorName) throws UserError {
        super(entry, checkFields, actionHandler);
        this.initialEntry = initialEntry;
        // Parameters whose key is not an overridable XML tag are hidden, not removed, so they stay
        // in the model with their values but cannot be edited.
        Set<String> overrideTagsToShow = ObsavoConnectionEntryOverrider.ENTRY_OVERRIDE.overridingXMLEntryTags();
        for (TabKey tabKey : getModel().getDisplayedKeyTabs()) {
            for (ParameterType pt : getModel().getTab(tabKey).getParameterTypes()) {
                if (!overrideTagsToShow.contains(pt.getKey())) {
                    pt.setHidden(true);
                }
            }
        }
        
        //We want to see if the value inside the Parameters has been modified
        getModel().getParameterHandler().getParameters().addObserver((observable, object) -> {
            // The observer is passed the key of the changed parameter, which is cast to String and
            // used to find the matching override.
            String arg = (String)object;
            ObsavoConnectionEntryOverrider.ENTRY_OVERRIDE eo = ObsavoConnectionEntryOverrider.ENTRY_OVERRIDE.findByXMLParameterTag(arg);
            // Keys with no override mapping, and key-value map overrides, are ignored here; map
            // overrides are tracked row by row by the table listeners.
            if (eo == null || eo.isKVMMap()) {
                return; //eo does not concerns our analyse
            }
            String changeValue = ((Parameters)observable).getParameterAsSpecified(arg);
            String initialValue = getValue(initialEntry, eo);
            
            // if the current used spark (default) path is not set, then there we need ask it from the 
            // parameter types defaultvalue
            if(ObsavoConnectionEntryOverrider.ENTRY_OVERRIDE.SPARK_USE_DEFAULT_PATH == eo) {
                if (initialValue == null || initialValue.isEmpty()) {
                    // An unset default-path value in the initial entry is compared as the
                    // parameter type's default, so leaving the default alone does not count as a
                    // change.
                    initialValue = ((Parameters)observable).getParameterType(arg).getDefaultValueAsString();
                }
            }
            
            // clear warnings
            getModel().getField(arg).clearIssues();
            // Objects.equals means that reverting a field drops its issue: initial "4" edited to
            // "8" adds an issue, and setting it back to "4" leaves only the cleared field.
            if (!Objects.equals(initialValue, changeValue)) {
                getModel().getField(eo.getXmlParameterTag())
                    .addIssue(new UndoableConnectionFieldIssue(initialValue, "override_info_parameter", initialValue, changeValue));
            }
            // Refreshes the model so the view redraws the issues that were just cleared or added.
            getModel().refresh();
        }, true);
        
        getModel().removeTab(TabKey.GLOBAL);
        getModel().removeTab(TabKey.SOLREVEX_SERVER);
        getModel().getTab(TabKey.HADOOP).getTests().clear();
        getModel().getTab(TabKey.HIVE).getTests().clear();
        getModel().getTab(TabKey.SPARK).getTests().clear();
        getModel().getTab(TabKey.OBSAVO_PROXY).getTests().clear();
        // Makes Hadoop the opening tab now that the global and server tabs are gone.
        getModel().setActiveTab(getModel().getTab(TabKey.HADOOP));
        
        // Seeds issues for fields that are already overridden when the dialog opens, because the
        // observer only reacts to later edits; map overrides are skipped and handled per table
        // below.
        for (ObsavoConnectionEntryOverrider.ENTRY_OVERRIDE eo: initialOverrides.getOverriderParameters()) {
            if (eo.isKVMMap()) {
                continue;
            }
            
            String initialValue = getValue(initialEntry, eo);
            String changeValue = getValue(entry, eo);
            getModel().getField(eo.getXmlParameterTag()).addIssue(new UndoableConnectionFieldIssue(initialValue, "override_info_parameter", initialValue, changeValue));
        }
        
        // An advanced table gets initial issues only when its map was among the existing
        // overrides.
        if (initialOverrides.getOverriderParameters().contains(ObsavoConnectionEntryOverrider.ENTRY_OVERRIDE.ADV_HADOOP_SETTINGS)) {
            generateAdvancedTableIssues(getModel().getTab(TabKey.HADOOP).getAdvancedParameterTableModel(), initialEntry.getAdvancedHadoopSettings());
        }
        if (initialOverrides.getOverriderParameters().contains(ObsavoConnectionEntryOverrider.ENTRY_OVERRIDE.ADV_HIVE_SETTINGS)) {
            generateAdvancedTableIssues(getModel().getTab(TabKey.HIVE).getAdvancedParameterTableModel(), initialEntry.getAdvancedHiveSettings());
        }
        if (initialOverrides.getOverriderParameters().contains(ObsavoConnectionEntryOverrider.ENTRY_OVERRIDE.ADV_SPARK_SETTINGS)) {
            generateAdvancedTableIssues(getModel().getTab(TabKey.SPARK).getAdvancedParameterTableModel(), initialEntry.getAdvancedSparkSettings());
        }
        if (initialOverrides.getOverriderParameters().contains(ObsavoConnectionEntryOverrider.ENTRY_OVERRIDE.ADV_OBSAVO_PROXY_SETTINGS)) {
            generateAdvancedTableIssues(getModel().getTab(TabKey.OBSAVO_PROXY).getAdvancedParameterTableModel(), initialEntry.getAdvancedObsavoProxySettings());
        }
        
        // Listeners are attached to all four tables whether or not they were overridden, so any
        // later row edit recomputes that table's issues against the initial entry's map.
        getModel().getTab(TabKey.SPARK).getAdvancedParameterTableModel().addTableModelListener(new OverriderNotificationListener(getModel().getTab(TabKey.SPARK).getAdvancedParameterTableModel(), initialEntry.getAdvancedSparkSettings(), this));
        getModel().getTab(TabKey.OBSAVO_PROXY).getAdvancedParameterTableModel().addTableModelListener(new OverriderNotificationListener(getModel().getTab(TabKey.OBSAVO_PROXY).getAdvancedParameterTableModel(), initialEntry.getAdvancedObsavoProxySettings(), this));
        getModel().getTab(TabKey.HIVE).getAdvancedParameterTableModel().addTableModelListener(new OverriderNotificationListener(getModel().getTab(TabKey.HIVE).getAdvancedParameterTableModel(), initialEntry.getAdvancedHiveSettings(), this));
        getModel().getTab(TabKey.HADOOP).getAdvancedParameterTableModel().addTableModelListener(new OverriderNotificationListener(getModel().getTab(TabKey.HADOOP).getAdvancedParameterTableModel(), initialEntry.getAdvancedHadoopSettings(), this));
        
        // The operator name is appended to the title only when it is not null or empty.
        if (StringUtils.isNotEmpty(operatorName)) {
            this.setTitle(this.getTitle() + " - Override for " + operatorName);
        }
    }
    
    /**
     * Disable the connection name.
     */
    @Override
    protected boolean isConnectionNameEnabled() {
        // The name stays fixed because the override edits an existing connection rather than
        // defining a new one.
        return false;
    }
    
    /**
     * Compares each table row with the original map by key. A key missing from the original gives
     * a "new value" issue with key, value and state, and a changed element gives an issue with
     * both old and new triples. Rows whose key exists only in the original produce no issue, since
     * only table rows are walked. Example: original {a=1 enabled} against rows [a=2 enabled, b=3
     * disabled] gives a changed issue at row 0 and a new-value issue at row 1.
     */
    private static void generateAdvancedTableIssues(KeyValueEnabledTableModel keyModel, KeyValueEnableElement.KVEEMap originalData) {
        // Starts at -1 and is incremented before any check, so the first row is index 0 and every
        // row advances it, whether or not it gets an issue.
        int index = -1;
        for (KeyValueEnableElement data: keyModel.getData()) {
            KeyValueEnableElement originalKVEE = originalData.get(data.key);
            
            index++;
            
            if (originalKVEE == null) {
                keyModel.addIssue(new AdvancedParameterIssue(ConnectionFieldIssue.Level.OVERRIDE, index, "override_info_table_new_value", data.key, data.value, (data.enabled ? "enabled" : "disabled")));
            } else if (!data.equals(originalKVEE)) {
                keyModel.addIssue(new AdvancedParameterIssue(ConnectionFieldIssue.Level.OVERRIDE, index, "override_info_table", originalKVEE.key, originalKVEE.value, (originalKVEE.enabled ? "enabled" : "disabled"), data.key, data.value, (data.enabled ? "enabled" : "disabled")));
            }
        }
    }
    
    /**
     * Rebuilds the issues of one advanced table from scratch after each table change, using the
     * original map it was created with.
     */
    private static class OverriderNotificationListener implements TableModelListener {
        private KeyValueEnabledTableModel table;
        private KeyValueEnableElement.KVEEMap originalData;
        private ConnectionOverrideDialog dialog;
        
        OverriderNotificationListener(KeyValueEnabledTableModel table, KeyValueEnableElement.KVEEMap originalData, ConnectionOverrideDialog dialog) {
            this.table = table;
            this.originalData = originalData;
            this.dialog = dialog;
        }

        @Override
        public void tableChanged(TableModelEvent e) {
            // Clearing first stops issues from piling up on each change and removes issues left on
            // rows that were moved or deleted.
            table.clearIssues();
            generateAdvancedTableIssues(table, originalData);
            dialog.getModel().refresh();
        }
    }
    
    /**
     * Produces the displayable string for one overridable field, starting from its XML value.
     * Allocation policies are replaced by their display name, Spark versions by their name and
     * booleans by their string form. A null or empty result, or any exception (logged at FINE),
     * yields the empty string, so unreadable and unset fields compare as equal.
     */
    private static String getValue(ObsavoConnectionEntry rce, ObsavoConnectionEntryOverrider.ENTRY_OVERRIDE eo) {
        String retValue = "";
        try {
            String value = eo.getXMLValue(rce);
            Object v = eo.getValue(rce);
            if (v instanceof SparkResourceAllocationPolicy) {
                value = ((SparkResourceAllocationPolicy) v).getDisplayableName();
            } else if(v instanceof SparkVersion) {
                value = ((SparkVersion) v).getName();
            } else if (v.getClass() == Boolean.TYPE || v.getClass() == Boolean.class) {
                value = String.valueOf(v);
            }
            if (value != null && !value.isEmpty()) {
                retValue = value;
            }
        } catch (Exception ex) {
            LogService.getRoot().log(Level.FINE, "Error with Obsavo Connection ["+rce+"] getting entry_override ["+eo+"]", ex);
        }
        return retValue;
    }

    /**
     * The dialog edits a copy, so the source entry is untouched when the user cancels; null is
     * returned whenever the dialog was not confirmed.
     */
    static ObsavoConnectionEntry openAdvancedConnectionDialogReturnIfConfirmed(ObsavoConnectionEntry source, ObsavoConnectionEntryOverrider initialOverrides, ObsavoConnectionEntry initialEntry, boolean checkFields, ObsavoConnectionActionHandlerInterface actionHandler, String operatorName) throws UserError {
        ObsavoConnectionEntry entry = ObsavoConnectionEntry.copyEntry(source);
        ConnectionOverrideDialog connectionEditorView = new ConnectionOverrideDialog(entry, initialOverrides, initialEntry, checkFields, actionHandler, operatorName);
        connectionEditorView.setVisible(true);
        if (connectionEditorView.wasConfirmed()) {
            return connectionEditorView.getModel().getObsavoConnectionEntry();
        }
        return null;
    }
    
    /**
     * Requires exactly three buttons and attaches a statistics listener to each one. The first
     * button goes into the left-aligned panel and the other two into the right-aligned one; with
     * createButtons that places export on the left and OK and cancel on the right.
     */
    protected JPanel makeButtonPanel(AbstractButton... buttons) {
        Preconditions.checkArgument(buttons.length == 3, "This component was designed to handle exactly 3 buttons, currently there are " + buttons.length + " added.");
        for (AbstractButton button : buttons) {
            button.addActionListener(new ActionStatisticsCollectorActionListener(button));
        }
        
        // Copied into a mutable list so the first button can be removed and the rest iterated in
        // their given order.
        List<AbstractButton> buttonsCopy = Lists.newArrayList(buttons);
        AbstractButton firstButton = buttonsCopy.remove(0);
        
        final JPanel buttonPanel = new JPanel(new BorderLayout());
        final JPanel leftAdjustedButtonsPanel = createFlowLayoutButtonPanel(FlowLayout.LEFT);
        final JPanel rightAdjustedButtonsPanel = createFlowLayoutButtonPanel(FlowLayout.RIGHT);
        
        buttonPanel.add(leftAdjustedButtonsPanel, BorderLayout.WEST);
        buttonPanel.add(rightAdjustedButtonsPanel, BorderLayout.EAST);
        
        leftAdjustedButtonsPanel.add(firstButton);
        for (AbstractButton button : buttonsCopy) {
            rightAdjustedButtonsPanel.add(button);
        }
        return buttonPanel;
    }
    

    /**
     * Creates the export, OK and cancel buttons; the export button is placed on the left.
     */
    public Collection<AbstractButton> createButtons() {
        // Order matters, because makeButtonPanel places the first button on the left.
        final Collection<AbstractButton> buttons = new LinkedList<>();
        
        buttons.add(createExportButton());
        buttons.add(createOKButton());
        buttons.add(makeCancelButton());
        return buttons;
    }
    
    public JButton createOKButton() {
        return new JButton(new ResourceAction("settings_ok") {
			private static final long serialVersionUID = 1L;
			@Override
            public void loggedActionPerformed(final ActionEvent e) {
                ConnectionOverrideDialog.this.accept(true);
            }
        });
    }
    
    private JButton createExportButton() {
        return new JButton(new ResourceAction(RESOURCE_OVERRIDE_SAVE_I18NKEY) {
			private static final long serialVersionUID = 1L;
			@Override
            public void loggedActionPerformed(final ActionEvent e) {
                // Proposes a name from the current connection name that does not clash with
                // existing connection names.
                final String currentName = getModel().getObsavoConnectionEntry().getName();
                final Set<String> usedNames = ObsavoTools.getExistingConnectionNames();
                final String recommendedName = recommendName(currentName, usedNames);
                
                String inputtedName;
                boolean repeat;
                // Re-prompts, with an error message each time, for as long as the entered name is
                // already an existing connection name.
                do {
                    repeat = false;
                    
                    inputtedName = (String)JOptionPane.showInputDialog(ConnectionOverrideDialog.this, I18N.getMessage(I18N.getGUIBundle(), RESOURCE_OVERRIDE_INPUT_DIALOG_I18NKEY + ".message"),
                            I18N.getMessage(I18N.getGUIBundle(), RESOURCE_OVERRIDE_INPUT_DIALOG_I18NKEY + ".title"), JOptionPane.PLAIN_MESSAGE, SwingTools.createIcon(I18N.getMessage(I18N.getGUIBundle(), RESOURCE_OVERRIDE_INPUT_DIALOG_I18NKEY + ".icon")), null, recommendedName);
                    if (usedNames.contains(inputtedName)) {
                        JOptionPane.showMessageDialog(ConnectionOverrideDialog.this,
                                I18N.getMessage(I18N.getGUIBundle(), RESOURCE_OVERRIDE_ERROR_DIALOG_I18NKEY + ".message", inputtedName),
                                I18N.getMessage(I18N.getGUIBundle(), RESOURCE_OVERRIDE_ERROR_DIALOG_I18NKEY + ".title"),
                                JOptionPane.ERROR_MESSAGE);
                        repeat = true;
                    }
                } while (repeat);
                
                // A cancelled prompt (null) or an empty name saves nothing and leaves the dialog
                // open.
                if (inputtedName != null && !inputtedName.isEmpty()) {
                    try {
                        final ObsavoConnectionEntry outputted = getModel().getObsavoConnectionEntry();
                        // Builds an overrider from the differences between the initial and edited
                        // entries and applies it to the initial entry; the result is saved under
                        // the chosen name.
                        final ObsavoConnectionEntry rce = new ObsavoConnectionEntryOverrider(initialEntry, outputted).override(initialEntry);
                        rce.setName(inputtedName);
                        final ObsavoOnSiteConnectionService connectionService = ObsavoConnectionService.getInstance();
                        // The dialog is closed and the new connection opened only after the entry
                        // is added; with no service, nothing happens and this dialog stays open.
                        if (connectionService != null) {
                            connectionService.addConnectionEntry(rce);
                            close();
                            final ObsavoConnectionDialog rcd = new ObsavoConnectionDialog(rce.getName());
                            rcd.setVisible(true);
                        }
                    } catch (RuntimeException iae) {
                        LogService.getRoot().log(Level.WARNING, "Error with saving Overriden Obsavo Connection to connections list", iae);
                        JOptionPane.showMessageDialog(ConnectionOverrideDialog.this,
                                iae.getLocalizedMessage() != null ? iae.getLocalizedMessage() : iae.toString(),
                                I18N.getMessage(I18N.getGUIBundle(), RESOURCE_OVERRIDE_INPUT_DIALOG_I18NKEY + ".title"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
    }
    
    /**
     * Tries currentName + "_override", then appends 0, 1, … with no separator. With
     * "hdfs_override" and "hdfs_override0" taken, "hdfs" yields "hdfs_override1".
     */
    private String recommendName(String currentName, Set<String> usedNames) {
        String baseName = currentName + "_override";
        if (!usedNames.contains(baseName)) {
            return baseName;
        }
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            String tmp = baseName + i;
            if (!usedNames.contains(tmp)) {
                return tmp;
            }
        }
        // Reached only after every numbered candidate up to Integer.MAX_VALUE - 1 is taken.
        return "[NO RECOMMENDATION]";
    }
    
}
