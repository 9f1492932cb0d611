// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

import java.util.List;

/** A list of values of one type, stored as one string with entries separated by U+241E. */
public class ParameterTypeEnumeration extends ParameterType {

	private static final long serialVersionUID = 1L;

	private final ParameterType valueType;
	private Object defaultValue;

	public ParameterTypeEnumeration(String key, String description, ParameterType valueType) {
		super(key, description);
		this.valueType = valueType;
	}

	public ParameterTypeEnumeration(String key, String description, ParameterType valueType, boolean expert) {
		this(key, description, valueType);
		setExpert(expert);
	}

	public ParameterType getValueType() {
		return valueType;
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
		return "enumeration";
	}

	@Override
	public boolean isNumerical() {
		return false;
	}

	public static String transformEnumeration2String(List<String> list) {
		return String.join(ParameterTypeList.ENTRY_SEPARATOR, list);
	}

	public static String[] transformString2Enumeration(String parameterValue) {
		if (parameterValue == null || parameterValue.isEmpty()) {
			return new String[0];
		}
		return parameterValue.split(ParameterTypeList.ENTRY_SEPARATOR, -1);
	}
}
