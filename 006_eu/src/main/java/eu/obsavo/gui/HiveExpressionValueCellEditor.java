package eu.obsavo.gui;

import com.solrevex.gui.properties.ExpressionPropertyDialog;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.Operator;
import com.solrevex.tools.expression.ExpressionParser;
import com.solrevex.tools.expression.ExpressionParserBuilder;
import com.solrevex.tools.expression.FunctionDescription;
import com.solrevex.tools.expression.FunctionInput;
import com.solrevex.tools.expression.internal.ConstantResolver;
import com.solrevex.tools.expression.internal.function.eval.Evaluation;
import com.solrevex.tools.expression.internal.function.eval.TypeConstants;

import eu.obsavo.datahandler.hive.HiveTools;
import eu.obsavo.manipulation.HiveFunctionRegistry;
import eu.obsavo.manipulation.ParameterTypeHiveExpression;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Editor of a Hive expression parameter: a text field and a button that opens the expression
 * dialog with the Hive functions. An expression confirmed in the dialog is checked with Hive's
 * parser (as a column expression, or as a WHERE condition for a filter expression); a parse error
 * is shown, and the expression is kept for the user to correct.
 */
public class HiveExpressionValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private final ParameterTypeHiveExpression type;

	private final JPanel panel = new JPanel(new BorderLayout());

	private final JTextField textField = new JTextField();

	private Operator operator;

	public HiveExpressionValueCellEditor(ParameterTypeHiveExpression type) {
		this.type = type;
		textField.setToolTipText(type.getDescription());
		textField.addActionListener((ActionEvent e) -> fireEditingStopped());
		JButton button = new JButton("...");
		button.setToolTipText("Edit the expression");
		button.addActionListener((ActionEvent e) -> openDialog());
		panel.add(textField, BorderLayout.CENTER);
		panel.add(button, BorderLayout.EAST);
	}

	/**
	 * Whether the expression is a condition (a WHERE clause) rather than a column expression.
	 */
	protected boolean isFilterExpression() {
		return false;
	}

	private void openDialog() {
		// The same functions and inputs as the query editor of the Hadoop Data view.
		ExpressionParser parser = new ExpressionParserBuilder()
				.withModules(HiveFunctionRegistry.getAllExpressionParserModules()).build();
		List<FunctionInput> inputs = parser.getExpressionContext().getFunctionInputs();
		inputs.removeAll(new ConstantResolver(TypeConstants.INSTANCE.getKey(), TypeConstants.INSTANCE.getConstants())
				.getAllVariables());
		List<FunctionDescription> functions = parser.getExpressionContext().getFunctionDescriptions();
		functions.remove(new Evaluation().getFunctionDescription());
		ExpressionParser hiveParser = HiveFunctionRegistry.getParser(null, parser.getExpressionContext(), null);
		ExpressionPropertyDialog dialog = new ExpressionPropertyDialog(type, operator, inputs, functions, hiveParser,
				textField.getText());
		dialog.setVisible(true);
		if (dialog.isOk()) {
			String expression = dialog.getExpression();
			textField.setText(expression);
			String parseResult = HiveTools.parse(isFilterExpression() ? "SELECT * FROM TAB WHERE " + expression
					: "SELECT " + expression + " FROM TAB");
			if (!HiveTools.NO_PARSE_ERROR.equals(parseResult)) {
				SwingTools.showVerySimpleErrorMessage("hive_expression_parse_error", parseResult);
			}
			fireEditingStopped();
		}
	}

	@Override
	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	@Override
	public Object getCellEditorValue() {
		return textField.getText();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		textField.setText(value == null ? "" : value.toString());
		return panel;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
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
