/*
 * Enum of the two connection modes, each holding a lower-case name that valuesAsStrings collects
 * in declaration order, giving repository then predefined.
 */
package eu.obsavo;

import java.util.Arrays;

public enum ConnectionMode {
	REPOSITORY("repository"),
    PREDEFINED("predefined");
	
	private final String name;
	
	private ConnectionMode(String name) {
		this.name = name;
	}	
	
	public static String[] valuesAsStrings() {
		return Arrays.stream(values()).map(v -> v.getName()).toArray(String[]::new);
	}

	public String getName() {
		return name;
	}

}
