// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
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

	/** The index of the controlling parameter's value among the options, or -1. */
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
		for (int i = 0; i < options.length; i++) {
			if (String.valueOf(options[i]).equals(value)) {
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
