// Stand-in for the host application: a named source of parameter values for a connection (its type picks the
// ValueProviderHandler that reads them, its parameters say where from).
package com.solrevex.connection.valueprovider;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ValueProvider {

	private final String name;
	private final String type;
	private final Map<String, String> parameters;

	public ValueProvider(String name, String type, Map<String, String> parameters) {
		this.name = name;
		this.type = type;
		this.parameters = new LinkedHashMap<>(parameters);
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Map<String, String> getParameters() {
		return Collections.unmodifiableMap(parameters);
	}
}
