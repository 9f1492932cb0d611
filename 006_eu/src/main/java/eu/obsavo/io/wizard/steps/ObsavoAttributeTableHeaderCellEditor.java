package eu.obsavo.io.wizard.steps;

import eu.obsavo.io.ObsavoAttribute;
import eu.obsavo.io.ObsavoDataType;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Header cell of a column of the attribute type step, as editor and as renderer. Its value is the
 * column's {@link ObsavoAttribute}: whether the column is imported (a column not imported has the
 * type SKIP), its name, type and role. The attribute is changed in place when editing stops.
 */
public class ObsavoAttributeTableHeaderCellEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final JPanel panel = new JPanel(new GridLayout(4, 1));
	private final JCheckBox selectCheckBox = new JCheckBox("import");
	private final JTextField nameField = new JTextField();
	private final JComboBox<ObsavoDataType> typeComboBox = new JComboBox<>(ObsavoDataType.getAllNonSkipped());
	private final JTextField roleField = new JTextField();

	private ObsavoAttribute attribute;

	/** Set while the fields show a new value, so their events don't end the editing. */
	private boolean showing = false;

	public ObsavoAttributeTableHeaderCellEditor() {
		panel.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		panel.add(selectCheckBox);
		panel.add(nameField);
		panel.add(typeComboBox);
		panel.add(roleField);
		selectCheckBox.addActionListener(e -> {
			typeComboBox.setEnabled(selectCheckBox.isSelected());
			commit();
		});
		typeComboBox.addActionListener(e -> commit());
		nameField.addActionListener(e -> commit());
		roleField.addActionListener(e -> commit());
		roleField.setBorder(BorderFactory.createTitledBorder("role"));
	}

	/**
	 * Every column is imported (for sources whose columns can't be left out).
	 */
	public void disableSelectCheckBoxes() {
		selectCheckBox.setEnabled(false);
	}

	private void commit() {
		if (!showing) {
			stopCellEditing();
		}
	}

	private void show(Object value) {
		showing = true;
		attribute = (ObsavoAttribute) value;
		boolean imported = attribute.getType() != ObsavoDataType.SKIP;
		selectCheckBox.setSelected(imported);
		nameField.setText(attribute.getName());
		if (imported) {
			typeComboBox.setSelectedItem(attribute.getType());
		}
		typeComboBox.setEnabled(imported);
		roleField.setText(attribute.getRole());
		showing = false;
	}

	@Override
	public Object getCellEditorValue() {
		if (attribute != null) {
			attribute.setName(nameField.getText());
			attribute.setType(selectCheckBox.isSelected() ? (ObsavoDataType) typeComboBox.getSelectedItem() : ObsavoDataType.SKIP);
			attribute.setRole(roleField.getText());
		}
		return attribute;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		show(value);
		return panel;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		show(value);
		return panel;
	}
}
