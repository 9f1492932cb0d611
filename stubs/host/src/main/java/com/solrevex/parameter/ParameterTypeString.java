// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/** A free text parameter. */
public class ParameterTypeString extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private Object defaultValue;

	public ParameterTypeString(String key, String description) {
		this(key, description, true);
	}

	public ParameterTypeString(String key, String description, boolean optional) {
		super(key, description);
		setOptional(optional);
	}

	public ParameterTypeString(String key, String description, boolean optional, boolean expert) {
		this(key, description, optional);
		setExpert(expert);
	}

	public ParameterTypeString(String key, String description, String defaultValue) {
		this(key, description, true);
		this.defaultValue = defaultValue;
	}

	public ParameterTypeString(String key, String description, String defaultValue, boolean expert) {
		this(key, description, defaultValue);
		setExpert(expert);
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public String getRange() {
		return "string" + (defaultValue != null ? "; default: '" + defaultValue + "'" : "");
	}

	@Override
	public boolean isNumerical() {
		return false;
	}
}
