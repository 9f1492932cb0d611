// Stand-in for the host application: the base of the parameter panels, with the registry of the value cell
// editors of parameter types (an editor class needs a constructor taking the parameter type). A type without a
// registered editor (nor one for a super class) is edited in a text field.
package com.solrevex.gui.properties;

import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.LogService;

import java.awt.Component;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.swing.AbstractCellEditor;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

public abstract class PropertyPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Map<Class<? extends ParameterType>, Class<? extends PropertyValueCellEditor>> EDITORS = new ConcurrentHashMap<>();

	public static void registerPropertyValueCellEditor(Class<? extends ParameterType> typeClass,
			Class<? extends PropertyValueCellEditor> editorClass) {
		EDITORS.put(typeClass, editorClass);
	}

	/** A new editor for the type: the one registered for its class or nearest super class, else a text field. */
	protected static PropertyValueCellEditor createPropertyValueCellEditor(ParameterType type) {
		for (Class<?> c = type.getClass(); ParameterType.class.isAssignableFrom(c); c = c.getSuperclass()) {
			Class<? extends PropertyValueCellEditor> editorClass = EDITORS.get(c);
			if (editorClass != null) {
				try {
					return editorClass.getConstructor(c.asSubclass(ParameterType.class)).newInstance(type);
				} catch (ReflectiveOperationException | RuntimeException e) {
					LogService.getRoot().log(Level.WARNING, "Cannot create the editor " + editorClass.getName() + " for " + type.getKey(), e);
					break;
				}
			}
		}
		return new TextValueCellEditor();
	}

	/** Edits a value as text. */
	private static final class TextValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

		private static final long serialVersionUID = 1L;

		private final JTextField field = new JTextField(20);

		TextValueCellEditor() {
			field.addActionListener(e -> fireEditingStopped());
			field.addFocusListener(new java.awt.event.FocusAdapter() {

				@Override
				public void focusLost(java.awt.event.FocusEvent e) {
					fireEditingStopped();
				}
			});
		}

		@Override
		public Object getCellEditorValue() {
			return field.getText();
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			field.setText(value == null ? "" : value.toString());
			return field;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			return getTableCellEditorComponent(table, value, isSelected, row, column);
		}

		@Override
		public void setOperator(Operator operator) {}

		@Override
		public boolean useEditorAsRenderer() {
			return true;
		}

		@Override
		public boolean rendersLabel() {
			return false;
		}
	}
}
