// Stand-in for the host application: the editor (and renderer) of one parameter value in a parameter panel.
package com.solrevex.gui.properties.celleditors.value;

import com.solrevex.operator.Operator;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public interface PropertyValueCellEditor extends TableCellEditor, TableCellRenderer {

	/** The operator whose parameter is edited (null outside operators). */
	void setOperator(Operator operator);

	boolean useEditorAsRenderer();

	/** Whether the editor shows the parameter's name itself. */
	boolean rendersLabel();
}
