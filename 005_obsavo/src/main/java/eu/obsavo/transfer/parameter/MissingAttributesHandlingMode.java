/*
 * Labels each way of handling missing attributes with a readable phrase. getNames returns the
 * phrases in declaration order, getByName maps a phrase back to its constant, and getDefault picks
 * MISSING.
 */
package eu.obsavo.transfer.parameter;

import java.util.ArrayList;
import java.util.List;

public enum MissingAttributesHandlingMode {
	MISSING("Set value to missing"),
	VALUE("Use a specified value");
	
	private String name;

	private MissingAttributesHandlingMode(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	
	public static String[] getNames() {
		List<String> nameList = new ArrayList<String>(values().length);
		for (MissingAttributesHandlingMode e: MissingAttributesHandlingMode.values()) {
			nameList.add(e.name);
		}
		return nameList.toArray(new String[nameList.size()]);
	}
	
	
	public static MissingAttributesHandlingMode getDefault() {
		return MISSING;
	}
	
	
	public static MissingAttributesHandlingMode getByName(String name) {
		if (name == null) { return null; }
		for (MissingAttributesHandlingMode e: MissingAttributesHandlingMode.values()) {
			// Matching is exact and case-sensitive on the whole phrase, so "Set value to missing"
			// gives MISSING but "set value to missing" falls through to the exception.
			if (e.getName().equals(name)) {
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown missing attributes handling mode: " + name);
	}

}
