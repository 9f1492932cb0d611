// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * Fulfilled when a category parameter (options) has one of the given option indices. The value may be
 * an option name or an index.
 */
public class EqualTypeCondition extends ParameterCondition {

	private final Object[] options;
	private final int[] types;

	public EqualTypeCondition(ParameterHandler handler, String conditionParameter, Object[] options, boolean becomeMandatory, int... types) {
		super(handler, conditionParameter, becomeMandatory);
		this.options = options;
		this.types = types;
	}

	/**
	 * The index of the controlling parameter's value among the categories of its type (a category parameter),
	 * else among the options, else the value read as an index; -1 when none applies.
	 */
	protected int currentIndex() {
		String value;
		try {
			value = parameterHandler.getParameterAsString(conditionParameter);
		} catch (UndefinedParameterError e) {
			return -1;
		}
		if (value == null) {
			return -1;
		}
		Object[] categories = options;
		ParameterType type = parameterHandler.getParameters().getParameterType(conditionParameter);
		if (type instanceof ParameterTypeCategory) {
			categories = ((ParameterTypeCategory) type).getValues();
		} else if (type instanceof ParameterTypeStringCategory) {
			categories = ((ParameterTypeStringCategory) type).getValues();
		}
		for (int i = 0; i < categories.length; i++) {
			if (String.valueOf(categories[i]).equals(value)) {
				return i;
			}
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public boolean isConditionFullfilled() {
		int index = currentIndex();
		for (int t : types) {
			if (t == index) {
				return true;
			}
		}
		return false;
	}
}
