// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;

/** Fulfilled when one of the given conditions is. */
public class OrParameterCondition extends ParameterCondition {

	private final ParameterCondition[] conditions;

	public OrParameterCondition(ParameterHandler handler, boolean becomeMandatory, ParameterCondition... conditions) {
		super(handler, becomeMandatory);
		this.conditions = conditions;
	}

	@Override
	public boolean isConditionFullfilled() {
		for (ParameterCondition c : conditions) {
			if (c.dependencyMet()) {
				return true;
			}
		}
		return false;
	}
}
