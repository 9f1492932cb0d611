// Stand-in for the host application: how to reach a repository server: its URL and the user's JSON web token.
package com.solrevex.extension.remote.repository.remote;

import java.util.Objects;

public class SolreVexServerConfiguration {

	private final String serverUrl;
	private final String jwtToken;

	public SolreVexServerConfiguration(String serverUrl, String jwtToken) {
		this.serverUrl = serverUrl;
		this.jwtToken = jwtToken;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getJwtToken() {
		return jwtToken;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SolreVexServerConfiguration && Objects.equals(serverUrl, ((SolreVexServerConfiguration) o).serverUrl)
				&& Objects.equals(jwtToken, ((SolreVexServerConfiguration) o).jwtToken);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, jwtToken);
	}
}
