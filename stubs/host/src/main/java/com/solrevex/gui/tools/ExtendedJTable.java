// Stand-in for the host application: a table with optional sorting, column selection and per-cell tooltips.
package com.solrevex.gui.tools;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class ExtendedJTable extends JTable {

	private static final long serialVersionUID = 1L;

	private final boolean sortable;
	private final boolean cellTooltips;

	public ExtendedJTable(boolean sortable, boolean columnMovable, boolean cellTooltips) {
		this.sortable = sortable;
		this.cellTooltips = cellTooltips;
		getTableHeader().setReorderingAllowed(columnMovable);
		setAutoCreateRowSorter(sortable);
	}

	@Override
	public void setModel(TableModel model) {
		super.setModel(model);
		setAutoCreateRowSorter(sortable);
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		if (!cellTooltips) {
			return super.getToolTipText(e);
		}
		int row = rowAtPoint(e.getPoint());
		int column = columnAtPoint(e.getPoint());
		Object value = row >= 0 && column >= 0 ? getValueAt(row, column) : null;
		return value != null ? value.toString() : null;
	}
}
