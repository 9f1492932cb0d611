// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/** A long parameter within [min, max]. */
public class ParameterTypeLong extends ParameterTypeNumber {

	private static final long serialVersionUID = 1L;

	private final long min;
	private final long max;
	private Long defaultValue;

	public ParameterTypeLong(String key, String description, long min, long max) {
		this(key, description, min, max, true);
	}

	public ParameterTypeLong(String key, String description, long min, long max, boolean optional) {
		super(key, description);
		this.min = min;
		this.max = max;
		setOptional(optional);
	}

	public ParameterTypeLong(String key, String description, long min, long max, long defaultValue) {
		this(key, description, min, max, true);
		this.defaultValue = defaultValue;
	}

	public ParameterTypeLong(String key, String description, long min, long max, long defaultValue, boolean expert) {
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
		defaultValue = value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
	}

	@Override
	public String getRange() {
		return "long; " + min + "-" + max + (defaultValue != null ? "; default: " + defaultValue : "");
	}
}
