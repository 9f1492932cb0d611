// Stand-in for the host application: a panel with one row (label and value editor) per parameter type of a
// Parameters object; edits go back into the Parameters.
package com.solrevex.gui.properties;

import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.Parameters;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

public abstract class GenericParameterPanel extends PropertyPanel {

	private static final long serialVersionUID = 1L;

	private Parameters parameters;

	public GenericParameterPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}

	/** Shows the parameters' types (as far as getProperties() keeps them). */
	public void setParameters(Parameters parameters) {
		this.parameters = parameters;
		removeAll();
		int row = 0;
		for (ParameterType type : getProperties()) {
			PropertyValueCellEditor editor = createPropertyValueCellEditor(type);
			editor.setOperator(null);
			Component editorComponent = editor.getTableCellEditorComponent(null, getValue(type), false, row++, 1);
			add(createParameterPanel(type, editor, editorComponent));
		}
		revalidate();
		repaint();
	}

	protected Collection<ParameterType> getProperties() {
		return parameters == null ? Collections.emptyList() : parameters.getParameterTypes();
	}

	protected String getValue(ParameterType type) {
		return parameters == null ? null : parameters.getParameterOrNull(type.getKey());
	}

	protected void setValue(Operator operator, ParameterType type, String value) {
		if (parameters != null) {
			parameters.setParameter(type.getKey(), value);
		}
	}

	/** The row of one parameter: its key as label (unless the editor shows it) and the editor. */
	protected JPanel createParameterPanel(ParameterType type, PropertyValueCellEditor editor, Component editorComponent) {
		JPanel panel = new JPanel(new BorderLayout(6, 0));
		panel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		if (!editor.rendersLabel()) {
			panel.add(new JLabel(type.getKey()), BorderLayout.WEST);
		}
		panel.add(editorComponent, BorderLayout.CENTER);
		editor.addCellEditorListener(new CellEditorListener() {

			@Override
			public void editingStopped(ChangeEvent e) {
				String value = type.toString(editor.getCellEditorValue());
				if (!Objects.equals(value, getValue(type))) {
					setValue(null, type, value);
				}
			}

			@Override
			public void editingCanceled(ChangeEvent e) {}
		});
		return panel;
	}
}
