// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

import java.util.List;

/**
 * Parameter storage and typed reading shared by operators and list based handlers. The parameters are
 * built from getParameterTypes() on first use. Typed getters read through getParameter(key), so
 * subclasses overriding it are honoured.
 */
public abstract class AbstractParameterHandler implements ParameterHandler {

	private Parameters parameters;

	@Override
	public abstract List<ParameterType> getParameterTypes();

	@Override
	public Parameters getParameters() {
		if (parameters == null) {
			parameters = new Parameters(getParameterTypes());
		}
		return parameters;
	}

	public ParameterType getParameterType(String key) {
		return getParameters().getParameterType(key);
	}

	@Override
	public void setParameter(String key, String value) {
		getParameters().setParameter(key, value);
	}

	@Override
	public void setListParameter(String key, List<String[]> list) {
		setParameter(key, ParameterTypeList.transformList2String(list));
	}

	@Override
	public String getParameter(String key) throws UndefinedParameterError {
		return getParameters().getParameter(key);
	}

	@Override
	public boolean isParameterSet(String key) throws UndefinedParameterError {
		return getParameter(key) != null;
	}

	/** The value; for a category given by index, the category's name. */
	@Override
	public String getParameterAsString(String key) throws UndefinedParameterError {
		String value = getParameter(key);
		ParameterType type = getParameterType(key);
		if (value != null && type instanceof ParameterTypeCategory) {
			ParameterTypeCategory category = (ParameterTypeCategory) type;
			if (category.getIndex(value) < 0) {
				try {
					int index = Integer.parseInt(value.trim());
					if (index >= 0 && index < category.getNumberOfCategories()) {
						return category.getCategory(index);
					}
				} catch (NumberFormatException e) {
					// not an index: the value as given
				}
			}
		}
		return value;
	}

	/** The value as int; for a category, the index of the category named. */
	@Override
	public int getParameterAsInt(String key) throws UndefinedParameterError {
		String value = required(key);
		ParameterType type = getParameterType(key);
		if (type instanceof ParameterTypeCategory) {
			int index = ((ParameterTypeCategory) type).getIndex(value);
			if (index >= 0) {
				return index;
			}
		}
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, parseNumber(key, value)));
	}

	@Override
	public long getParameterAsLong(String key) throws UndefinedParameterError {
		return (long) parseNumber(key, required(key));
	}

	@Override
	public double getParameterAsDouble(String key) throws UndefinedParameterError {
		String value = required(key).trim();
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new UndefinedParameterError(key);
		}
	}

	/** True for the value "true" (any case); false when unset. */
	@Override
	public boolean getParameterAsBoolean(String key) {
		try {
			String value = getParameter(key);
			return value != null && Boolean.parseBoolean(value.trim());
		} catch (UndefinedParameterError e) {
			return false;
		}
	}

	@Override
	public List<String[]> getParameterList(String key) throws UndefinedParameterError {
		return ParameterTypeList.transformString2List(getParameter(key));
	}

	private String required(String key) throws UndefinedParameterError {
		String value = getParameter(key);
		if (value == null || value.trim().isEmpty()) {
			throw new UndefinedParameterError(key);
		}
		return value;
	}

	private static double parseNumber(String key, String value) throws UndefinedParameterError {
		String v = value.trim();
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			try {
				double d = Double.parseDouble(v);
				if (Double.isInfinite(d)) {
					return d > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
				}
				return d;
			} catch (NumberFormatException e2) {
				throw new UndefinedParameterError(key);
			}
		}
	}
}
