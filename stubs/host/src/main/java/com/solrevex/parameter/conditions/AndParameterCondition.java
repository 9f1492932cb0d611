// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;

/** Fulfilled when all given conditions are. */
public class AndParameterCondition extends ParameterCondition {

	private final ParameterCondition[] conditions;

	public AndParameterCondition(ParameterHandler handler, boolean becomeMandatory, ParameterCondition... conditions) {
		super(handler, becomeMandatory);
		this.conditions = conditions;
	}

	@Override
	public boolean isConditionFullfilled() {
		for (ParameterCondition c : conditions) {
			if (!c.dependencyMet()) {
				return false;
			}
		}
		return true;
	}
}
