// Stand-in for the host application: builds a ConnectionInformation from a configuration.
package com.solrevex.connection;

import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.repository.Repository;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ConnectionInformationBuilder {

	private final ConnectionConfiguration configuration;
	private final List<Path> otherFiles = new ArrayList<>();
	private Repository repository;

	public ConnectionInformationBuilder(ConnectionConfiguration configuration) {
		this.configuration = configuration;
	}

	public ConnectionInformationBuilder inRepository(Repository repository) {
		this.repository = repository;
		return this;
	}

	public ConnectionInformationBuilder withOtherFiles(List<Path> files) {
		otherFiles.addAll(files);
		return this;
	}

	public ConnectionInformation build() {
		return new ConnectionInformation(configuration, new ArrayList<>(otherFiles), repository);
	}
}
