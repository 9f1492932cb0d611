/*
 * Maps each bootstrapping mode to a lowercase name; getNames lists the names in declaration order,
 * and getByName turns one back into its constant, so every string from getNames round-trips.
 */
package eu.obsavo.transfer.parameter;

import java.util.ArrayList;
import java.util.List;

public enum BootstrapingMode {
	ABSOLUTE("absolute"),
	RELATIVE("relative");
	
	private String name;

	private BootstrapingMode(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	
	public static String[] getNames() {
		List<String> nameList = new ArrayList<String>(values().length);
		for (BootstrapingMode e: BootstrapingMode.values()) {
			nameList.add(e.name);
		}
		return nameList.toArray(new String[nameList.size()]);
	}
	
	
	public static BootstrapingMode getDefault() {
		return RELATIVE;
	}
	
	
	public static BootstrapingMode getByName(String name) {
		// A null name returns null rather than the RELATIVE default, and any other unmatched name
		// throws.
		if (name == null) { return null; }
		for (BootstrapingMode e: BootstrapingMode.values()) {
			if (e.getName().equals(name)) {
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown bootstrapping mode: " + name);
	}

}
