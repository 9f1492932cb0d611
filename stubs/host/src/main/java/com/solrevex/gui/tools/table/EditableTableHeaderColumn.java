// Stand-in for the host application: a table column whose header can be edited with its header editor.
package com.solrevex.gui.tools.table;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

public class EditableTableHeaderColumn extends TableColumn {

	private static final long serialVersionUID = 1L;

	private TableCellEditor headerEditor;

	public EditableTableHeaderColumn(int modelIndex) {
		super(modelIndex);
	}

	public void setHeaderEditor(TableCellEditor headerEditor) {
		this.headerEditor = headerEditor;
	}

	public TableCellEditor getHeaderEditor() {
		return headerEditor;
	}
}
