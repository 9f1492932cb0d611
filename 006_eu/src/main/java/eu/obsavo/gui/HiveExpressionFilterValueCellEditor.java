/*
 * Cell editor for Hive filter expressions that reuses HiveExpressionValueCellEditor and changes
 * only one thing: isFilterExpression answers true.
 */
package eu.obsavo.gui;

import eu.obsavo.manipulation.ParameterTypeHiveFilterExpression;

/**
 * Cell editor for a filter expression.
 *
 */
public class HiveExpressionFilterValueCellEditor extends HiveExpressionValueCellEditor {

	private static final long serialVersionUID = 6683136572845366981L;
	
	/**
	 * Constructor.
	 */
	public HiveExpressionFilterValueCellEditor(final ParameterTypeHiveFilterExpression parameterType) {
		super(parameterType);
	}

	/**
	 * @see eu.obsavo.gui.HiveExpressionValueCellEditor#isFilterExpression()
	 */
	@Override
	protected boolean isFilterExpression() {
		return true;
	}
}
