/*
 * Edits and renders the connection-override parameter as a single panel holding an enable checkbox
 * and a button that runs ConnectionOverrideAction. The same panel is returned for editing and
 * rendering, and the editor value is null, so changes reach the operator directly through
 * setParameter. The button label shows the override count and is refreshed when the checkbox
 * changes or when the action reports a new overrider. setOperator must be called before the
 * checkbox is used, because its listener writes to the operator field.
 */
package eu.obsavo.operator.connectionoverride;

import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.operator.Operator;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.cipher.CipherException;

import java.awt.Component;
import java.awt.GridLayout;
import java.text.MessageFormat;
import java.util.logging.Level;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

public class ConnectionOverrideCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

    private ParameterTypeConnectionOverride connectionOverrideParam;
    private final JPanel container;
    private JButton linkButton;
    private Operator operator;
    private ConnectionOverrideAction action;
    /**
     * Set only while the checkbox is being flipped back after a failed store, so the listener
     * ignores that programmatic change.
     */
    private boolean reverting;

    public ConnectionOverrideCellEditor(ParameterTypeConnectionOverride type) {
        connectionOverrideParam = type;
        container = new JPanel(new GridLayout());
        container.setToolTipText(type.getDescription());

        // The action is created without an operator; setOperator later passes the operator to both
        // this editor and the action.
        action = new ConnectionOverrideAction();
        linkButton = new JButton(action);
        linkButton.setText(generateButtonTitle());
        action.addPropertyChangeListener(evt -> {
            // Actions also fire other property changes (such as enabled), so only events under the
            // action key refresh the label.
            if (evt.getPropertyName().equals(action.getKey())) {
                linkButton.setText(generateButtonTitle());//We only care about changes of the action...see ConnectionOverrideAction
            }
        });

        JCheckBox enableOverrides = new JCheckBox(generateCheckBoxTitle());
        enableOverrides.setSelected(type.isOverrideEnabled());
        enableOverrides.addItemListener(evt -> {
            if (evt.getSource() instanceof JCheckBox && !reverting) {
                JCheckBox box = (JCheckBox) evt.getSource();
                type.setOverrideEnabled(box.isSelected());
                linkButton.setText(generateButtonTitle());
                try {
                    // If XML generation fails, the parameter keeps its previous value and the type
                    // and box are set back to match it.
                    operator.setParameter("advanced_override", type.generateConnectionEntryOverrideIntoXML());
                } catch (ParserConfigurationException | CipherException | TransformerException e) {
                    LogService.getRoot().log(Level.WARNING, "Could not store connection overrides", e);
                    // The type and then the box are restored. For example, ticking the box sets
                    // the type to true, and if the XML fails the type goes back to false and the
                    // box is unticked while reverting is set.
                    type.setOverrideEnabled(!box.isSelected());
                    linkButton.setText(generateButtonTitle());
                    reverting = true;
                    try {
                        box.setSelected(!box.isSelected());
                    } finally {
                        // Resetting in finally keeps later user clicks working even if setSelected
                        // throws.
                        reverting = false;
                    }
                }
            }
        });
        container.add(enableOverrides);
        container.add(linkButton);
    }

    private String generateButtonTitle() {
        String message = I18N.getMessage(I18N.getGUIBundle(), "gui.action." + action.getKey() + ".label.button");
        // The bundle message's first placeholder receives the current override count.
        return MessageFormat.format(message, connectionOverrideParam.getOverrideParametersCount());
    }

    private String generateCheckBoxTitle() {
        return I18N.getMessage(I18N.getGUIBundle(), "gui.action." + action.getKey() + ".label.checkbox");
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
        action.setOperator(operator);
    }

    /**
     * Returns true if we use the editor component as the renderer too
     */
    @Override
    public boolean useEditorAsRenderer() {
        return true;
    }

    @Override
    public boolean rendersLabel() {
        return true;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        return container;
    }

    @Override
    public Object getCellEditorValue() {
        // Null because edits are written to the operator directly, not returned through the table.
        return null;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Rendering reuses the live editing panel, so non-editing cells show the same checkbox and
        // button.
        return this.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
}
