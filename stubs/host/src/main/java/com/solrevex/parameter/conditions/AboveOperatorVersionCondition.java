// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter.conditions;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorVersion;

/** Fulfilled when the operator's compatibility level is above the given version. */
public class AboveOperatorVersionCondition extends ParameterCondition {

	private final Operator operator;
	private final OperatorVersion version;

	public AboveOperatorVersionCondition(Operator operator, OperatorVersion version) {
		super(operator, false);
		this.operator = operator;
		this.version = version;
	}

	@Override
	public boolean isConditionFullfilled() {
		return operator.getCompatibilityLevel().isAbove(version);
	}
}
