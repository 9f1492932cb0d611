// Stand-in for the host application: a connection seen as a named set of parameter values (by parameter key, without
// group); ConnectionAdapterHandler.getAdapter makes it from a ConnectionInformation.
package com.solrevex.connection.adapter;

import com.solrevex.repository.Repository;
import com.solrevex.tools.config.TestConfigurableAction;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ConnectionAdapter {

	private String name;
	private final Map<String, String> parameters = new LinkedHashMap<>();

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	/** Same class and the same parameter values (the names may differ). */
	public boolean hasSameValues(ConnectionAdapter other) {
		return other != null && getClass() == other.getClass() && parameters.equals(other.parameters);
	}

	public abstract String getFullName();

	public abstract Repository getContainingRepository();

	public abstract TestConfigurableAction getTestAction();

	public abstract String getTypeId();
}
