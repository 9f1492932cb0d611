// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;

/** Applies another precondition only while a parameter has the given value. */
public class ParameterConditionedPrecondition extends AbstractPrecondition {

	private final Precondition condition;
	private final ParameterHandler handler;
	private final String parameterKey;
	private final String parameterValue;

	public ParameterConditionedPrecondition(InputPort inputPort, Precondition condition, ParameterHandler handler,
			String parameterKey, String parameterValue) {
		super(inputPort);
		this.condition = condition;
		this.handler = handler;
		this.parameterKey = parameterKey;
		this.parameterValue = parameterValue;
	}

	private boolean applies() {
		try {
			return parameterValue.equals(handler.getParameterAsString(parameterKey));
		} catch (UndefinedParameterError e) {
			return false;
		}
	}

	@Override
	public void check(MetaData metaData) {
		if (applies()) {
			condition.check(metaData);
		}
	}

	@Override
	public String getDescription() {
		return condition.getDescription() + " (if " + parameterKey + " = " + parameterValue + ")";
	}

	@Override
	public boolean isCompatible(MetaData input, CompatibilityLevel level) {
		return !applies() || condition.isCompatible(input, level);
	}

	@Override
	public MetaData getExpectedMetaData() {
		return condition.getExpectedMetaData();
	}
}
