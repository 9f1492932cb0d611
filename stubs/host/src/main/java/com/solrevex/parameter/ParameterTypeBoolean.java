// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/** A true/false parameter. */
public class ParameterTypeBoolean extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private boolean defaultValue;

	public ParameterTypeBoolean(String key, String description, boolean defaultValue) {
		super(key, description);
		this.defaultValue = defaultValue;
	}

	public ParameterTypeBoolean(String key, String description, boolean defaultValue, boolean expert) {
		this(key, description, defaultValue);
		setExpert(expert);
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue instanceof Boolean ? (Boolean) defaultValue
				: Boolean.parseBoolean(String.valueOf(defaultValue));
	}

	@Override
	public String getRange() {
		return "boolean; default: " + defaultValue;
	}

	@Override
	public boolean isNumerical() {
		return false;
	}
}
