/*
 * Shows a value in a disabled text field, for both editing and rendering a table cell. Both paths
 * share one field, and each call overwrites its text with String.valueOf of the cell value, so a
 * null value shows as "null". The default text set by the constructor lasts only until the first
 * such call.
 */
package eu.obsavo.connections.editor.model.types.parameters;

import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.operator.Operator;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * The {@link DisplayOnlyCellEditor} adds a non-editable text field with the
 * value provided. It is meant to be used with
 * {@link ParameterTypeDisplayOnly}.
 *
 */
public class DisplayOnlyCellEditor extends AbstractCellEditor implements
		PropertyValueCellEditor {

	private static final long serialVersionUID = 4410812209385054817L;

	private JTextField jtextField = new JTextField();

	public DisplayOnlyCellEditor(ParameterTypeDisplayOnly type) {
		jtextField.setText(type.getDefaultValueAsString());
		// Because the field is disabled, the user cannot type into it. getCellEditorValue
		// therefore returns whatever the constructor or the last render or edit call put there.
		jtextField.setEnabled(false);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		jtextField.setText(String.valueOf(value));
		return jtextField;
	}

	@Override
	public Object getCellEditorValue() {
		return jtextField.getText();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		jtextField.setText(String.valueOf(value));
		return jtextField;
	}

	@Override
	public void setOperator(Operator operator) {
	}

	@Override
	public boolean useEditorAsRenderer() {
		// false means the table draws the cell through getTableCellRendererComponent, which hands
		// back the same field as editing.
		return false;
	}

	@Override
	public boolean rendersLabel() {
		return false;
	}

}
