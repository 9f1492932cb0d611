// Stand-in for the host application: edits an expression in a text area, listing the inputs and functions
// offered (a click inserts one).
package com.solrevex.gui.properties;

import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeExpression;
import com.solrevex.tools.expression.ExpressionParser;
import com.solrevex.tools.expression.FunctionDescription;
import com.solrevex.tools.expression.FunctionInput;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class ExpressionPropertyDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	private final JTextArea expressionArea;

	public ExpressionPropertyDialog(ParameterTypeExpression type, Operator operator, List<FunctionInput> inputs,
			List<FunctionDescription> functions, ExpressionParser parser, String initialValue) {
		super("expression_property_dialog", true, type.getKey());
		expressionArea = new JTextArea(initialValue, 6, 60);
		JList<String> inputList = new JList<>(inputs.stream().map(FunctionInput::getName).toArray(String[]::new));
		JList<String> functionList = new JList<>(functions.stream().map(FunctionDescription::getFunctionName).toArray(String[]::new));
		inputList.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && inputList.getSelectedValue() != null) {
				expressionArea.replaceSelection(inputList.getSelectedValue());
			}
		});
		functionList.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && functionList.getSelectedValue() != null) {
				expressionArea.replaceSelection(functionList.getSelectedValue());
			}
		});
		JSplitPane lists = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new ExtendedJScrollPane(inputList), new ExtendedJScrollPane(functionList));
		lists.setPreferredSize(new Dimension(600, 220));
		JPanel center = new JPanel(new BorderLayout(6, 6));
		center.add(new ExtendedJScrollPane(expressionArea), BorderLayout.NORTH);
		center.add(lists, BorderLayout.CENTER);
		layoutDefault(center, 9, makeOkButton(), makeCancelButton());
	}

	public String getExpression() {
		return expressionArea.getText();
	}

	public boolean isOk() {
		return wasConfirmed();
	}
}
