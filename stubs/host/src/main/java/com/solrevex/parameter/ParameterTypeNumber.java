// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/** Base of the numerical parameter types: a range and an optional default. */
public abstract class ParameterTypeNumber extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	public ParameterTypeNumber(String key, String description) {
		super(key, description);
	}

	public abstract double getMinValue();

	public abstract double getMaxValue();

	@Override
	public boolean isNumerical() {
		return true;
	}
}
