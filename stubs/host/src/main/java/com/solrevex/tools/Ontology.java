// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.tools;

/** The hierarchy of attribute value types: index, name and parent of each. */
public class Ontology {

	public static final int VALUE_TYPE = 0;
	public static final int ATTRIBUTE_VALUE = 0;
	public static final int NOMINAL = 1;
	public static final int NUMERICAL = 2;
	public static final int INTEGER = 3;
	public static final int REAL = 4;
	public static final int STRING = 5;
	public static final int BINOMINAL = 6;
	public static final int POLYNOMINAL = 7;
	public static final int FILE_PATH = 8;
	public static final int DATE_TIME = 9;
	public static final int DATE = 10;
	public static final int TIME = 11;

	public static final String[] VALUE_TYPE_NAMES = { "attribute_value", "nominal", "numeric", "integer", "real", "text",
			"binominal", "polynominal", "file_path", "date_time", "date", "time" };

	private static final int[] VALUE_TYPE_PARENTS = { -1, ATTRIBUTE_VALUE, ATTRIBUTE_VALUE, NUMERICAL, NUMERICAL, NOMINAL,
			NOMINAL, NOMINAL, NOMINAL, ATTRIBUTE_VALUE, DATE_TIME, DATE_TIME };

	public static final Ontology ATTRIBUTE_VALUE_TYPE = new Ontology(VALUE_TYPE_PARENTS, VALUE_TYPE_NAMES);

	private final int[] parents;
	private final String[] names;

	private Ontology(int[] parents, String[] names) {
		this.parents = parents;
		this.names = names;
	}

	/** Whether the type is the parent type or below it. */
	public boolean isA(int child, int parent) {
		while (child >= 0) {
			if (child == parent) {
				return true;
			}
			child = child < parents.length ? parents[child] : -1;
		}
		return false;
	}

	public String mapIndex(int index) {
		return index >= 0 && index < names.length ? names[index] : null;
	}

	/** The index of a type name, -1 if unknown. */
	public int mapName(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
