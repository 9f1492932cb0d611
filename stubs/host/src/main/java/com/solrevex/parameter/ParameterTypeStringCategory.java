// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/** A text parameter with suggested values; any text is accepted. */
public class ParameterTypeStringCategory extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final String[] categories;
	private Object defaultValue;
	private boolean editable = true;

	public ParameterTypeStringCategory(String key, String description, String[] categories) {
		this(key, description, categories, null);
	}

	public ParameterTypeStringCategory(String key, String description, String[] categories, String defaultValue) {
		super(key, description);
		this.categories = categories;
		this.defaultValue = defaultValue;
	}

	public ParameterTypeStringCategory(String key, String description, String[] categories, String defaultValue, boolean editable) {
		this(key, description, categories, defaultValue);
		this.editable = editable;
	}

	public String[] getValues() {
		return categories;
	}

	public boolean isEditable() {
		return editable;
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
		return categories == null ? "" : String.join(", ", categories);
	}

	@Override
	public boolean isNumerical() {
		return false;
	}
}
