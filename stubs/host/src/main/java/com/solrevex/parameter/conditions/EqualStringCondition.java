// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;

/** Fulfilled when a parameter's value equals one of the given strings. */
public class EqualStringCondition extends ParameterCondition {

	private final String[] values;

	public EqualStringCondition(ParameterHandler handler, String conditionParameter, boolean becomeMandatory, String... values) {
		super(handler, conditionParameter, becomeMandatory);
		this.values = values;
	}

	@Override
	public boolean isConditionFullfilled() {
		String value;
		try {
			value = parameterHandler.getParameterAsString(conditionParameter);
		} catch (UndefinedParameterError e) {
			return false;
		}
		for (String v : values) {
			if (v.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
