// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;

/** Fulfilled when a category parameter has none of the given option indices. */
public class NonEqualTypeCondition extends EqualTypeCondition {

	public NonEqualTypeCondition(ParameterHandler handler, String conditionParameter, Object[] options, boolean becomeMandatory, int... types) {
		super(handler, conditionParameter, options, becomeMandatory, types);
	}

	@Override
	public boolean isConditionFullfilled() {
		return !super.isConditionFullfilled();
	}
}
