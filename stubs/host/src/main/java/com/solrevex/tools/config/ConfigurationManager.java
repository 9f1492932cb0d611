// Stand-in for the host application: the registry of configurators (handlers of a kind of configurable,
// e.g. a connection type), one per class.
package com.solrevex.tools.config;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ConfigurationManager {

	private static final ConfigurationManager INSTANCE = new ConfigurationManager();

	private final Map<Class<?>, Object> configurators = new LinkedHashMap<>();

	private ConfigurationManager() {}

	public static ConfigurationManager getInstance() {
		return INSTANCE;
	}

	/** Registers the configurator; a later one of the same class replaces the earlier. */
	public synchronized void register(Object configurator) {
		configurators.put(configurator.getClass(), configurator);
	}

	public synchronized Collection<Object> getConfigurators() {
		return Collections.unmodifiableCollection(configurators.values());
	}
}
