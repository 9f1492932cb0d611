// Stand-in for the host application: a group of connection parameters in the connection editor.
package com.solrevex.connection.gui.model;

import com.solrevex.connection.configuration.ConfigurationParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConnectionParameterGroupModel {

	private final ConnectionModel connectionModel;
	private final String name;
	private final List<ConnectionParameterModel> parameters = new ArrayList<>();

	ConnectionParameterGroupModel(ConnectionModel connectionModel, String name) {
		this.connectionModel = connectionModel;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ConnectionModel getConnectionModel() {
		return connectionModel;
	}

	public List<ConnectionParameterModel> getParameters() {
		return Collections.unmodifiableList(parameters);
	}

	/** The parameter of the name, null if the group has none. */
	public ConnectionParameterModel getParameter(String parameterName) {
		return parameters.stream().filter(p -> p.getName().equals(parameterName)).findFirst().orElse(null);
	}

	public ConnectionParameterModel addParameter(ConfigurationParameter parameter) {
		ConnectionParameterModel model = new ConnectionParameterModel(this, parameter);
		parameters.add(model);
		return model;
	}
}
