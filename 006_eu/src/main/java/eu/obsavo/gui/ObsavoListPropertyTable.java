package eu.obsavo.gui;

import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Table of string tuples (one column per tuple element) edited by the {@link ObsavoListPropertyDialog}.
 * Rows whose first cell is empty are not stored.
 */
public class ObsavoListPropertyTable extends JTable {

	private static final long serialVersionUID = 1L;

	private final DefaultTableModel model;

	public ObsavoListPropertyTable(String[] columnNames, List<String[]> parameterList) {
		model = new DefaultTableModel(columnNames, 0);
		for (String[] row : parameterList) {
			model.addRow(Arrays.copyOf(row, columnNames.length));
		}
		setModel(model);
		setSurrendersFocusOnKeystroke(true);
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}

	public boolean isEmpty() {
		return model.getRowCount() == 0;
	}

	/** Adds an empty row at the end and starts editing its first cell. */
	public void addRow() {
		model.addRow(new Object[model.getColumnCount()]);
		requestFocusForLastEditableCell();
	}

	/** Removes the selected rows (a running edit is dropped). */
	public void removeSelected() {
		if (isEditing()) {
			getCellEditor().cancelCellEditing();
		}
		int[] rows = getSelectedRows();
		for (int i = rows.length - 1; i >= 0; i--) {
			model.removeRow(convertRowIndexToModel(rows[i]));
		}
	}

	/** Starts editing the first cell of the last row. */
	public void requestFocusForLastEditableCell() {
		int row = getRowCount() - 1;
		if (row >= 0) {
			setRowSelectionInterval(row, row);
			editCellAt(row, 0);
			requestFocusInWindow();
		}
	}

	/** Ends a running edit, keeping the value typed so far. */
	public void stopEditing() {
		if (isEditing()) {
			getCellEditor().stopCellEditing();
		}
	}

	/**
	 * Replaces the list's contents by the rows of the table, leaving out rows with an empty first
	 * cell. Missing cells are stored as empty strings.
	 */
	public void storeParameterList(List<String[]> parameterList) {
		parameterList.clear();
		for (int row = 0; row < model.getRowCount(); row++) {
			Object first = model.getValueAt(row, 0);
			if (first == null || first.toString().isEmpty()) {
				continue;
			}
			String[] values = new String[model.getColumnCount()];
			for (int column = 0; column < values.length; column++) {
				Object value = model.getValueAt(row, column);
				values[column] = value == null ? "" : value.toString();
			}
			parameterList.add(values);
		}
	}
}
