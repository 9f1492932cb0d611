// Stand-in for the host application: a table header whose cells are edited in place with the header editors of
// their columns (the columns of the model are replaced by EditableTableHeaderColumns); a click starts editing,
// a finished edit becomes the column's header value.
package com.solrevex.gui.tools.table;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class EditableTableHeader extends JTableHeader {

	private static final long serialVersionUID = 1L;

	private EditableTableHeaderColumn editedColumn;
	private Component editorComponent;

	public EditableTableHeader(TableColumnModel columnModel) {
		super(columnModel);
		List<TableColumn> columns = new ArrayList<>();
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			columns.add(columnModel.getColumn(i));
		}
		for (TableColumn column : columns) {
			EditableTableHeaderColumn editable = new EditableTableHeaderColumn(column.getModelIndex());
			editable.setHeaderValue(column.getHeaderValue());
			editable.setPreferredWidth(column.getPreferredWidth());
			columnModel.removeColumn(column);
			columnModel.addColumn(editable);
		}
		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				int index = columnAtPoint(e.getPoint());
				if (index >= 0) {
					editCellAt(index);
				}
			}
		});
	}

	private void editCellAt(int index) {
		stopEditing();
		EditableTableHeaderColumn column = (EditableTableHeaderColumn) getColumnModel().getColumn(index);
		TableCellEditor editor = column.getHeaderEditor();
		if (editor == null || getTable() == null) {
			return;
		}
		editedColumn = column;
		editorComponent = editor.getTableCellEditorComponent(getTable(), column.getHeaderValue(), true, -1, index);
		editor.addCellEditorListener(new CellEditorListener() {

			@Override
			public void editingStopped(ChangeEvent e) {
				editor.removeCellEditorListener(this);
				column.setHeaderValue(editor.getCellEditorValue());
				removeEditor();
			}

			@Override
			public void editingCanceled(ChangeEvent e) {
				editor.removeCellEditorListener(this);
				removeEditor();
			}
		});
		Rectangle bounds = getHeaderRect(index);
		editorComponent.setBounds(bounds);
		add(editorComponent);
		editorComponent.validate();
		repaint();
	}

	private void stopEditing() {
		if (editedColumn != null && !editedColumn.getHeaderEditor().stopCellEditing()) {
			editedColumn.getHeaderEditor().cancelCellEditing();
		}
	}

	private void removeEditor() {
		if (editorComponent != null) {
			remove(editorComponent);
		}
		editorComponent = null;
		editedColumn = null;
		repaint();
	}
}
