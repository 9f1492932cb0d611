// Stand-in for the host application: the editable state of a connection in the connection editor; asConnectionInformation()
// gives the edited connection.
package com.solrevex.connection.gui.model;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.valueprovider.ValueProvider;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryLocation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ConnectionModel {

	private final ConnectionConfiguration original;
	private final Repository repository;
	private final RepositoryLocation location;
	private final boolean editable;
	private final Map<String, ConnectionParameterGroupModel> groups = new LinkedHashMap<>();
	private final List<Path> otherFiles;

	public ConnectionModel(ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		this.original = connection.getConfiguration();
		this.repository = connection.getRepository();
		this.location = location;
		this.editable = editable;
		this.otherFiles = new ArrayList<>(connection.getOtherFiles());
		original.getKeyMap().forEach((name, parameters) -> {
			ConnectionParameterGroupModel group = getOrCreateParameterGroup(name);
			parameters.forEach(group::addParameter);
		});
	}

	public String getName() {
		return original.getName();
	}

	public String getType() {
		return original.getType();
	}

	/** Where the connection is stored. */
	public RepositoryLocation getLocation() {
		return location;
	}

	public boolean isEditable() {
		return editable;
	}

	/** The connection's other files; the editor adds and removes files here. */
	public List<Path> getOtherFiles() {
		return otherFiles;
	}

	public Collection<ConnectionParameterGroupModel> getParameterGroups() {
		return groups.values();
	}

	public ConnectionParameterGroupModel getOrCreateParameterGroup(String name) {
		return groups.computeIfAbsent(name, n -> new ConnectionParameterGroupModel(this, n));
	}

	public List<ValueProvider> getValueProviders() {
		return original.getValueProviders();
	}

	/** The connection with the edited values (same name, type, id and repository). */
	public ConnectionInformation asConnectionInformation() {
		ConnectionConfigurationBuilder configuration = new ConnectionConfigurationBuilder(getName(), getType()).withId(original.getId());
		groups.forEach((name, group) -> {
			List<ConfigurationParameter> parameters = group.getParameters().stream()
					.map(ConnectionParameterModel::toConfigurationParameter).collect(Collectors.toList());
			configuration.withKeys(name, parameters);
		});
		original.getValueProviders().forEach(configuration::withValueProvider);
		return new ConnectionInformationBuilder(configuration.build()).withOtherFiles(otherFiles).inRepository(repository).build();
	}
}
