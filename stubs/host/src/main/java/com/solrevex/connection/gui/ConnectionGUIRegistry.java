// Stand-in for the host application: the connection editor providers by connection type.
package com.solrevex.connection.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum ConnectionGUIRegistry {

	INSTANCE;

	private static final ConnectionGUIProvider DEFAULT_PROVIDER = new DefaultConnectionGUIProvider();

	private final Map<String, ConnectionGUIProvider> providers = new ConcurrentHashMap<>();

	public void registerGUIProvider(ConnectionGUIProvider provider, String type) {
		providers.put(type, provider);
	}

	/** The provider registered for the type, else the default one. */
	public ConnectionGUIProvider getGUIProvider(String type) {
		return providers.getOrDefault(type, DEFAULT_PROVIDER);
	}
}
