// Stand-in for the host application: a connection's name, type, id, parameter groups and value providers.
package com.solrevex.connection.configuration;

import com.solrevex.connection.valueprovider.ValueProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConnectionConfiguration {

	private final String name;
	private final String type;
	private final String id;
	private final Map<String, List<ConfigurationParameter>> keyMap;
	private final List<ValueProvider> valueProviders;

	ConnectionConfiguration(String name, String type, String id, Map<String, List<ConfigurationParameter>> keyMap,
			List<ValueProvider> valueProviders) {
		this.name = name;
		this.type = type;
		this.id = id;
		this.keyMap = keyMap;
		this.valueProviders = valueProviders;
	}

	public String getName() {
		return name;
	}

	/** "namespace:type-id" of the connection handler. */
	public String getType() {
		return type;
	}

	/** Unique and stable for a stored connection. */
	public String getId() {
		return id;
	}

	/** Group name to the group's parameters, in order. */
	public Map<String, List<ConfigurationParameter>> getKeyMap() {
		return Collections.unmodifiableMap(keyMap);
	}

	/** The full keys "group.key" of all parameters. */
	public List<String> getAllParameterKeys() {
		List<String> keys = new ArrayList<>();
		keyMap.forEach((group, parameters) -> parameters.forEach(p -> keys.add(group + "." + p.getName())));
		return keys;
	}

	/** The parameter of the full key "group.key", null if there is none. */
	public ConfigurationParameter getParameter(String fullKey) {
		for (Map.Entry<String, List<ConfigurationParameter>> group : keyMap.entrySet()) {
			for (ConfigurationParameter parameter : group.getValue()) {
				if (fullKey.equals(group.getKey() + "." + parameter.getName())) {
					return parameter;
				}
			}
		}
		return null;
	}

	public List<ValueProvider> getValueProviders() {
		return Collections.unmodifiableList(valueProviders);
	}

	@Override
	public String toString() {
		return name + " [" + type + "] " + new LinkedHashMap<>(keyMap);
	}
}
