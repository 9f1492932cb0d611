package eu.obsavo.connections;

import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;

import eu.obsavo.connections.service.ObsavoConnectionService;
import eu.obsavo.connections.service.ObsavoOnSiteConnectionService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Editor of a {@link ParameterTypeObsavoConnection}: a combo box of the names of the defined
 * connections and a button opening the connection dialog (on the chosen connection).
 */
public class ObsavoConnectionValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private final JPanel panel = new JPanel(new BorderLayout());

	private final JComboBox<String> comboBox = new JComboBox<>();

	/** Set while the combo box is filled, so that is not taken as a choice. */
	private boolean filling = false;

	public ObsavoConnectionValueCellEditor(ParameterTypeObsavoConnection type) {
		comboBox.setToolTipText(type.getDescription());
		comboBox.addActionListener(e -> {
			if (!filling) {
				fireEditingStopped();
			}
		});
		JButton manageButton = new JButton(new ResourceAction(true, "manage_obsavo_connections") {
			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				ObsavoConnectionDialog dialog = new ObsavoConnectionDialog((String) comboBox.getSelectedItem());
				dialog.setVisible(true);
				// The dialog may have added, renamed or deleted connections.
				fill((String) comboBox.getSelectedItem());
				fireEditingStopped();
			}
		});
		manageButton.setText(null);
		panel.add(comboBox, BorderLayout.CENTER);
		panel.add(manageButton, BorderLayout.EAST);
	}

	/**
	 * Lists the connections and selects the value; a value naming no connection stays shown.
	 */
	private void fill(String value) {
		filling = true;
		try {
			comboBox.removeAllItems();
			ObsavoOnSiteConnectionService service = ObsavoConnectionService.getInstance();
			if (service != null) {
				for (ObsavoConnectionEntry entry : service.getConnectionEntries()) {
					comboBox.addItem(entry.getName());
				}
			}
			if (value != null && !value.isEmpty()) {
				if (service == null || service.getConnectionEntry(value) == null) {
					comboBox.addItem(value);
				}
				comboBox.setSelectedItem(value);
			} else {
				comboBox.setSelectedIndex(-1);
			}
		} finally {
			filling = false;
		}
	}

	@Override
	public void setOperator(Operator operator) {
	}

	@Override
	public Object getCellEditorValue() {
		return comboBox.getSelectedItem();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		fill(value == null ? null : value.toString());
		return panel;
	}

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
