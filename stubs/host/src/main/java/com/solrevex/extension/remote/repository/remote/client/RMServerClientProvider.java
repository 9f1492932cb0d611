// Stand-in for the host application: one client per repository server configuration.
package com.solrevex.extension.remote.repository.remote.client;

import com.solrevex.extension.remote.repository.remote.SolreVexServerConfiguration;
import com.solrevex.repository.internal.remote.BaseServerClient;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum RMServerClientProvider {

	INSTANCE;

	private final Map<SolreVexServerConfiguration, BaseServerClient> clients = new ConcurrentHashMap<>();

	public BaseServerClient getClient(SolreVexServerConfiguration configuration) throws IOException {
		if (configuration == null) {
			throw new IOException("No repository server configuration");
		}
		return clients.computeIfAbsent(configuration, c -> new BaseServerClient(c.getJwtToken()));
	}
}
