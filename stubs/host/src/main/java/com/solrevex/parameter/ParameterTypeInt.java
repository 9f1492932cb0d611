// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/** An integer parameter within [min, max]. */
public class ParameterTypeInt extends ParameterTypeNumber {

	private static final long serialVersionUID = 1L;

	private final int min;
	private final int max;
	private Integer defaultValue;

	public ParameterTypeInt(String key, String description, int min, int max) {
		this(key, description, min, max, true);
	}

	public ParameterTypeInt(String key, String description, int min, int max, boolean optional) {
		super(key, description);
		this.min = min;
		this.max = max;
		setOptional(optional);
	}

	public ParameterTypeInt(String key, String description, int min, int max, int defaultValue) {
		this(key, description, min, max, true);
		this.defaultValue = defaultValue;
	}

	public ParameterTypeInt(String key, String description, int min, int max, int defaultValue, boolean expert) {
		this(key, description, min, max, defaultValue);
		setExpert(expert);
	}

	@Override
	public double getMinValue() {
		return min;
	}

	@Override
	public double getMaxValue() {
		return max;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDefaultValue(Object value) {
		defaultValue = value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value));
	}

	@Override
	public String getRange() {
		return "integer; " + min + "-" + max + (defaultValue != null ? "; default: " + defaultValue : "");
	}
}
