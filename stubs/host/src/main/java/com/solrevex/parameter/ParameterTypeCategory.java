// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/**
 * One of a fixed list of categories. The value may be given as category name or index; it is read as
 * index by getParameterAsInt and as name by getParameterAsString.
 */
public class ParameterTypeCategory extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final String[] categories;
	private int defaultValue;

	public ParameterTypeCategory(String key, String description, String[] categories, int defaultValue) {
		super(key, description);
		this.categories = categories;
		this.defaultValue = defaultValue;
	}

	public ParameterTypeCategory(String key, String description, String[] categories, int defaultValue, boolean expert) {
		this(key, description, categories, defaultValue);
		setExpert(expert);
	}

	public String[] getValues() {
		return categories;
	}

	public int getNumberOfCategories() {
		return categories.length;
	}

	public String getCategory(int index) {
		return categories[index];
	}

	/** The index of a category name, or -1. */
	public int getIndex(String name) {
		for (int i = 0; i < categories.length; i++) {
			if (categories[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue >= 0 && defaultValue < categories.length ? categories[defaultValue] : null;
	}

	@Override
	public void setDefaultValue(Object value) {
		if (value instanceof Number) {
			defaultValue = ((Number) value).intValue();
		} else if (value != null) {
			defaultValue = getIndex(String.valueOf(value));
		}
	}

	@Override
	public String getRange() {
		return String.join(", ", categories);
	}

	@Override
	public boolean isNumerical() {
		return false;
	}
}
