// Stand-in for the host application: a connection as stored: its configuration, other files (e.g. key stores)
// and the repository it lives in (null if it is not stored).
package com.solrevex.connection;

import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.repository.Repository;

import java.nio.file.Path;
import java.util.List;

public class ConnectionInformation {

	private final ConnectionConfiguration configuration;
	private final List<Path> otherFiles;
	private final Repository repository;

	ConnectionInformation(ConnectionConfiguration configuration, List<Path> otherFiles, Repository repository) {
		this.configuration = configuration;
		this.otherFiles = otherFiles;
		this.repository = repository;
	}

	public ConnectionConfiguration getConfiguration() {
		return configuration;
	}

	public List<Path> getOtherFiles() {
		return otherFiles;
	}

	public Repository getRepository() {
		return repository;
	}

	@Override
	public String toString() {
		return configuration.getName() + " [" + configuration.getType() + "]";
	}
}
