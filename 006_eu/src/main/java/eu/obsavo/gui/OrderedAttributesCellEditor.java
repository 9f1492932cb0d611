/*
 * Edits an ordered list of attribute names kept as one string. The table calls
 * getTableCellEditorComponent for both editing and rendering; it stores the cell value in the
 * field value and shows its names, joined by commas, on the button. A click turns value into a
 * list and opens the dialog with the input port's attribute names. If the dialog is confirmed, the
 * chosen names are turned back into a string and the edit ends; otherwise the edit is cancelled.
 * The field value is the state shared by the table callbacks, the dialog and getCellEditorValue.
 */
package eu.obsavo.gui;

import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;

/**
 * Editor of a {@link ParameterTypeOrderedAttributeList}: a button showing the names in order that
 * opens the {@link OrderedAttributeDialog}. The names offered are the attributes of the input
 * port's meta data; chosen names missing from it are kept, since meta data may be incomplete.
 */
public class OrderedAttributesCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private final ParameterTypeOrderedAttributeList type;

	private final JButton button = new JButton();

	private String value;

	public OrderedAttributesCellEditor(ParameterTypeOrderedAttributeList type) {
		this.type = type;
		button.setToolTipText(type.getDescription());
		button.addActionListener((ActionEvent e) -> openDialog());
	}

	/**
	 * A cancelled dialog leaves value as it was and makes the table drop the edit through
	 * fireEditingCanceled.
	 */
	private void openDialog() {
		OrderedAttributeDialog dialog = new OrderedAttributeDialog(type.getKey(), type.getDescription(),
				getAvailableNames(), ParameterTypeOrderedAttributeList.transformString2List(value), true);
		dialog.setVisible(true);
		if (dialog.isOk()) {
			setValue(ParameterTypeOrderedAttributeList.transformList2String(dialog.getSelectedAttributeNames()));
			fireEditingStopped();
		} else {
			fireEditingCanceled();
		}
	}

	/**
	 * This is empty when the type has no input port or its meta data is not example set meta data,
	 * so the dialog's list of available names starts empty.
	 */
	private List<String> getAvailableNames() {
		List<String> names = new ArrayList<>();
		InputPort port = type.getInputPort();
		MetaData metaData = port != null ? port.getMetaData() : null;
		if (metaData instanceof ExampleSetMetaData) {
			for (AttributeMetaData amd : ((ExampleSetMetaData) metaData).getAllAttributes()) {
				names.add(amd.getName());
			}
		}
		return names;
	}

	/**
	 * Null becomes the empty string, which gives no names and so an empty button text. For
	 * example, the value "a|b" shows as "a, b".
	 */
	private void setValue(Object value) {
		this.value = value == null ? "" : value.toString();
		button.setText(String.join(", ", ParameterTypeOrderedAttributeList.transformString2List(this.value)));
	}

	/**
	 * The operator is not used, because the available names come from the type's own input port.
	 */
	@Override
	public void setOperator(Operator operator) {
	}

	@Override
	public Object getCellEditorValue() {
		return value;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		setValue(value);
		return button;
	}

	/**
	 * Rendering reuses the editor's button and setValue, so rendering a cell also replaces value.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		return getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	@Override
	public boolean useEditorAsRenderer() {
		return true;
	}

	@Override
	public boolean rendersLabel() {
		return false;
	}
}
