// Stand-in for the host application: builds a ConnectionConfiguration; without an id it gets a new random one.
package com.solrevex.connection.configuration;

import com.solrevex.connection.valueprovider.ValueProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ConnectionConfigurationBuilder {

	private final String name;
	private final String type;
	private String id;
	private final Map<String, List<ConfigurationParameter>> keyMap = new LinkedHashMap<>();
	private final List<ValueProvider> valueProviders = new ArrayList<>();

	public ConnectionConfigurationBuilder(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public ConnectionConfigurationBuilder withId(String id) {
		this.id = id;
		return this;
	}

	/** Sets the parameters of a group (replacing the group's earlier ones). */
	public ConnectionConfigurationBuilder withKeys(String group, List<ConfigurationParameter> parameters) {
		keyMap.put(group, new ArrayList<>(parameters));
		return this;
	}

	public ConnectionConfigurationBuilder withValueProvider(ValueProvider valueProvider) {
		valueProviders.add(valueProvider);
		return this;
	}

	public ConnectionConfiguration build() {
		return new ConnectionConfiguration(name, type, id == null ? UUID.randomUUID().toString() : id,
				new LinkedHashMap<>(keyMap), new ArrayList<>(valueProviders));
	}
}
