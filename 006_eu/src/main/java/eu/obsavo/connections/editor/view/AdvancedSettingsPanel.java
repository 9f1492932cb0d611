/*
 * Builds the Swing panel that shows a tab's advanced-parameter table inside a collapse panel, with
 * add and remove buttons passed along with the content. The table and applyFilter share one
 * TableRowSorter, so wherever the model is touched by row (the border lookup, deletion), view rows
 * are first converted to model rows. The expanded or collapsed choice is read from the tab model
 * at construction and written back on every toggle. applyFilter may be called at any time after
 * construction to replace the sorter's row filter.
 */
package eu.obsavo.connections.editor.view;

import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceAction;

import eu.obsavo.connections.KeyValueEnableElement;
import eu.obsavo.connections.editor.model.KeyValueEnabledTableModel;
import eu.obsavo.connections.editor.model.tabs.ConnectionEditorTabModel;
import eu.obsavo.connections.editor.event.FilterUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * Collapsible table of a tab's advanced settings (key, value, enabled), with buttons adding and
 * removing rows. A row shows the border its issues give it; the filter of the editor hides rows
 * that don't match.
 */
public class AdvancedSettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The tab model's table model. The renderer, both buttons and the row filter all read or
	 * change this one instance.
	 */
	private final KeyValueEnabledTableModel tableModel;

	/**
	 * Shared by the table and applyFilter. Setting a new row filter on it re-filters the visible
	 * rows at once.
	 */
	private final TableRowSorter<KeyValueEnabledTableModel> sorter;

	public AdvancedSettingsPanel(ConnectionEditorTabModel tabModel) {
		super(new BorderLayout());
		this.tableModel = tabModel.getAdvancedParameterTableModel();
		JTable table = new JTable(tableModel) {
			private static final long serialVersionUID = 1L;

			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				// The renderer is prepared once per cell. Its row is a view index, which sorting
				// and filtering make differ from the model index; for example, with model row 0
				// filtered out, view row 0 is model row 1.
				Component component = super.prepareRenderer(renderer, row, column);
				if (component instanceof JComponent) {
					((JComponent) component).setBorder(tableModel.getRowBorder(convertRowIndexToModel(row)));
				}
				return component;
			}
		};
		sorter = new TableRowSorter<>(tableModel);
		table.setRowSorter(sorter);
		// Ends a cell edit when the table loses focus, for example when the user clicks a button,
		// so a typed value is not left in an open editor.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		JPanel contentPanel = new JPanel(new BorderLayout());
		// The table is not placed in a scroll pane, which would otherwise supply the header, so
		// the header is added by hand above it.
		contentPanel.add(table.getTableHeader(), BorderLayout.NORTH);
		contentPanel.add(table, BorderLayout.CENTER);

		JButton addButton = new JButton(new ResourceAction(true, "connection.advanced_settings.add_row") {
			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				// A new row starts with an empty key and value and is enabled.
				tableModel.addRow(new KeyValueEnableElement("", "", true));
			}
		});
		JButton removeButton = new JButton(new ResourceAction(true, "connection.advanced_settings.remove_rows") {
			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				// Cancelled before deleting, so the open editor does not write its value back into
				// a row that the deletion removes or shifts.
				if (table.isEditing()) {
					table.getCellEditor().cancelCellEditing();
				}
				int[] rows = table.getSelectedRows();
				// The selected indices are view rows and are converted in place to model rows;
				// with model row 0 hidden, selected view rows {0, 2} become model rows {1, 3}.
				for (int i = 0; i < rows.length; i++) {
					rows[i] = table.convertRowIndexToModel(rows[i]);
				}
				tableModel.deleteRows(rows);
			}
		});

		// The user's last choice wins; otherwise the settings start collapsed unless there are some.
		CollapsePanel.UserState userState = tabModel.getAdvancedSettingsUserState();
		// With UNKNOWN and 3 rows the panel opens expanded; with UNKNOWN and no rows it opens
		// collapsed.
		boolean expanded = userState != CollapsePanel.UserState.UNKNOWN ? userState == CollapsePanel.UserState.EXPANDED
				: tableModel.getRowCount() > 0;
		CollapsePanel collapsePanel = new CollapsePanel(ConnectionEditorI18nUtil.getI18nLabel(tabModel.getAdvancedParametersKey()),
				contentPanel, expanded, addButton, removeButton);
		// Each toggle is stored in the tab model, and that stored state is what decides the
		// expanded state the next time this panel is built.
		collapsePanel.addCollapseStateListener(new CollapsePanel.CollapseStateListener() {
			@Override
			public void expanded() {
				tabModel.setAdvancedSettingsUserState(CollapsePanel.UserState.EXPANDED);
			}

			@Override
			public void collapsed() {
				tabModel.setAdvancedSettingsUserState(CollapsePanel.UserState.COLLAPSED);
			}
		});
		add(collapsePanel, BorderLayout.CENTER);
	}

	/**
	 * Shows only the rows matching a valid filter; an invalid one or none (null) shows all rows.
	 */
	public void applyFilter(FilterUtils.FilterParameter filterParameter) {
		// Both a null parameter and one that is not valid to compare lead to the else branch.
		if (filterParameter != null && filterParameter.validToCompare()) {
			sorter.setRowFilter(new RowFilter<KeyValueEnabledTableModel, Integer>() {
				@Override
				public boolean include(Entry<? extends KeyValueEnabledTableModel, ? extends Integer> entry) {
					// The entry's identifier is the model row index, so it indexes getData()
					// directly. The row's isFiltered result decides inclusion: true keeps the row.
					return tableModel.getData().get(entry.getIdentifier()).isFiltered(filterParameter);
				}
			});
		} else {
			// A null filter makes the sorter show every row again.
			sorter.setRowFilter(null);
		}
	}
}
