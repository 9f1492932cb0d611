// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/** A real-valued parameter within [min, max]. */
public class ParameterTypeDouble extends ParameterTypeNumber {

	private static final long serialVersionUID = 1L;

	private final double min;
	private final double max;
	private Double defaultValue;

	public ParameterTypeDouble(String key, String description, double min, double max) {
		this(key, description, min, max, true);
	}

	public ParameterTypeDouble(String key, String description, double min, double max, boolean optional) {
		super(key, description);
		this.min = min;
		this.max = max;
		setOptional(optional);
	}

	public ParameterTypeDouble(String key, String description, double min, double max, double defaultValue) {
		this(key, description, min, max, true);
		this.defaultValue = defaultValue;
	}

	public ParameterTypeDouble(String key, String description, double min, double max, double defaultValue, boolean expert) {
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
		defaultValue = value == null ? null : value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(String.valueOf(value));
	}

	@Override
	public String getRange() {
		return "real; " + min + "-" + max + (defaultValue != null ? "; default: " + defaultValue : "");
	}
}
