/*
 * A table cell editor, also used as the cell's renderer, that edits a model parameter reference
 * with two combo boxes: model types taken from ModelAppliers for the parameter type's usage type,
 * and the parameter names of the selected model type. The encoded value is built and parsed by
 * ParameterTypeModelParam. setOperator builds the model type combo, wires the listeners and lays
 * out the panel, so it must run before setValue or getCellEditorValue, which read both combos.
 */
package eu.obsavo.modeling.prediction;

import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.operator.Operator;

import eu.obsavo.modeling.ModelAppliers;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;

public class ModelTypeParamCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = -8971939511917959785L;

	private JPanel panel;

	private JComboBox<String> modelTypeCombo;

	private JComboBox<String> paramNameCombo;

	/**
	 * Supplies the usage type that selects which map of model parameters the combos list.
	 */
	private ParameterTypeModelParam type;

	public ModelTypeParamCellEditor(ParameterTypeModelParam type) {
		this.panel = new JPanel();

		this.paramNameCombo = new JComboBox<String>();

		this.type = type;
	}

	@Override
	public void setOperator(Operator op) {

		modelTypeCombo = createModelTypeCombo();

		modelTypeCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Changing the model type invalidates the listed names, so the name combo is
				// rebuilt before the edit is committed.
				fillParamNameCombo();
				fireEditingStopped();
			}
		});
		paramNameCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				fireEditingStopped();
			}
		});
		fillParamNameCombo();

		panel.setLayout(new GridLayout(1, 2));
		panel.add(modelTypeCombo);
		panel.add(paramNameCombo);

		type.setDefaultValue(getCellEditorValue());
	}

	private JComboBox<String> createModelTypeCombo() {
		Vector<String> modelNames = new Vector<String>();
		modelNames.addAll(ModelAppliers.getModelParamsMap(type.getModelUsageType()).keySet());

		Collections.sort(modelNames);
		JComboBox<String> combo = new JComboBox<String>(modelNames);
		combo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				fillParamNameCombo();
				fireEditingStopped();
			}
		});
		return combo;
	}

	private void fillParamNameCombo() {
		// Rebuilds the name list from scratch and leaves nothing selected, so the user must pick a
		// parameter after each model type change; with no model type selected the list stays
		// empty.
		paramNameCombo.removeAllItems();

		Map<String, List<String>> paramsMap = ModelAppliers.getModelParamsMap(type.getModelUsageType());

		for (Map.Entry<String, List<String>> entry : paramsMap.entrySet()) {

			if (modelTypeCombo.getSelectedItem() != null
					&& ((String) modelTypeCombo.getSelectedItem()).equals(entry.getKey())) {
				for (String param : entry.getValue()) {
					paramNameCombo.addItem(param);
				}
			}
		}
		paramNameCombo.setSelectedIndex(-1);
	}

	@Override
	public Object getCellEditorValue() {
		ParameterTypeModelParam.ModelParamSelection selection = new ParameterTypeModelParam.ModelParamSelection(
				(String) modelTypeCombo.getSelectedItem(), (String) paramNameCombo.getSelectedItem());

		return ParameterTypeModelParam.transformModelParamSelection2String(selection);
	}

	public void setValue(String valueName) {
		if (valueName != null) {
			ParameterTypeModelParam.ModelParamSelection selection = ParameterTypeModelParam
					.transformString2ModelParamSelection(valueName);

			if (selection != null) {

				// The model type is set first because its listener refills the name combo; setting
				// the name first would be wiped out by that refill.
				modelTypeCombo.setSelectedItem(selection.getModelType());
				paramNameCombo.setSelectedItem(selection.getParameterName());

			} else {
				// Fallback when the text does not split into exactly three parts: first model
				// type, no parameter.
				modelTypeCombo.setSelectedIndex(0);
				paramNameCombo.setSelectedIndex(-1);
			}
		} else {
			modelTypeCombo.setSelectedIndex(0);
			paramNameCombo.setSelectedIndex(-1);
		}
		fireEditingStopped();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
		setValue((String) value);
		return panel;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Rendering goes through the editor path, so drawing a cell also calls setValue and fires
		// editing stopped on the shared panel.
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
