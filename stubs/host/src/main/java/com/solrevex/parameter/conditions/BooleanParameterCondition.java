// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;

/** Fulfilled when a boolean parameter has the given value. */
public class BooleanParameterCondition extends ParameterCondition {

	private final boolean conditionValue;

	public BooleanParameterCondition(ParameterHandler handler, String conditionParameter, boolean becomeMandatory, boolean conditionValue) {
		super(handler, conditionParameter, becomeMandatory);
		this.conditionValue = conditionValue;
	}

	@Override
	public boolean isConditionFullfilled() {
		return parameterHandler.getParameterAsBoolean(conditionParameter) == conditionValue;
	}
}
