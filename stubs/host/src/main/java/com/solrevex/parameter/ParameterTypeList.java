// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of key/value pairs. Stored as one string: entries separated by U+241E, key and value of an
 * entry by U+241F.
 */
public class ParameterTypeList extends ParameterType {

	private static final long serialVersionUID = 1L;

	static final String ENTRY_SEPARATOR = "\u241E";
	static final String VALUE_SEPARATOR = "\u241F";

	private final ParameterType keyType;
	private final ParameterType valueType;
	private List<String[]> defaultList = new ArrayList<>();

	public ParameterTypeList(String key, String description, ParameterType keyType, ParameterType valueType) {
		super(key, description);
		this.keyType = keyType;
		this.valueType = valueType;
	}

	public ParameterTypeList(String key, String description, ParameterType keyType, ParameterType valueType, boolean expert) {
		this(key, description, keyType, valueType);
		setExpert(expert);
	}

	public ParameterTypeList(String key, String description, ParameterType keyType, ParameterType valueType,
			List<String[]> defaultList) {
		this(key, description, keyType, valueType);
		this.defaultList = defaultList;
	}

	public ParameterType getKeyType() {
		return keyType;
	}

	public ParameterType getValueType() {
		return valueType;
	}

	@Override
	public Object getDefaultValue() {
		return defaultList;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setDefaultValue(Object defaultValue) {
		this.defaultList = defaultValue == null ? new ArrayList<>() : (List<String[]>) defaultValue;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toString(Object value) {
		return value instanceof List ? transformList2String((List<String[]>) value) : super.toString(value);
	}

	@Override
	public String getRange() {
		return "list";
	}

	@Override
	public boolean isNumerical() {
		return false;
	}

	public static String transformList2String(List<String[]> list) {
		StringBuilder b = new StringBuilder();
		for (String[] entry : list) {
			if (b.length() > 0) {
				b.append(ENTRY_SEPARATOR);
			}
			b.append(entry[0]).append(VALUE_SEPARATOR).append(entry.length > 1 ? entry[1] : "");
		}
		return b.toString();
	}

	public static List<String[]> transformString2List(String listString) {
		List<String[]> result = new ArrayList<>();
		if (listString == null || listString.isEmpty()) {
			return result;
		}
		for (String entry : listString.split(ENTRY_SEPARATOR, -1)) {
			int i = entry.indexOf(VALUE_SEPARATOR);
			result.add(i < 0 ? new String[] { entry, "" } : new String[] { entry.substring(0, i), entry.substring(i + 1) });
		}
		return result;
	}
}
