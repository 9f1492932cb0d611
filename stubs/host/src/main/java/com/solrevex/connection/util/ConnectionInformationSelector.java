// Stand-in for the host application: lets an operator take a connection either from its input port "connection" or
// from the connection entry its parameter "connection_entry" names (an absolute repository location), and pass it on
// at its output port "connection".
package com.solrevex.connection.util;

import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.operator.ports.metadata.SimplePrecondition;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;

import java.util.ArrayList;
import java.util.List;

public class ConnectionInformationSelector {

	public static final String PARAMETER_CONNECTION_ENTRY = "connection_entry";
	public static final String PORT_NAME = "connection";

	private final Operator handler;
	private final String connectionType;
	private final InputPort input;
	private final OutputPort output;

	public ConnectionInformationSelector(Operator handler, String connectionType) {
		this.handler = handler;
		this.connectionType = connectionType;
		// optional: the connection may come from the parameter instead
		this.input = handler.getInputPorts().createPort(PORT_NAME);
		this.input.addPrecondition(new SimplePrecondition(input, new MetaData(ConnectionInformationContainerIOObject.class), false));
		this.output = handler.getOutputPorts().createPort(PORT_NAME);
	}

	/** The connection entry parameter, needed while the input port is not connected. */
	public static List<ParameterType> createParameterTypes(ConnectionInformationSelector selector) {
		List<ParameterType> types = new ArrayList<>();
		ParameterType entry = new ParameterTypeRepositoryLocation(PARAMETER_CONNECTION_ENTRY,
				"The connection of type " + selector.connectionType + ": the location of its entry in a repository.",
				true, false, true, true, true, false);
		entry.registerDependencyCondition(new PortConnectedCondition(selector.handler, selector::getInput, true, false));
		types.add(entry);
		return types;
	}

	public InputPort getInput() {
		return input;
	}

	public OutputPort getOutput() {
		return output;
	}

	public String getConnectionType() {
		return connectionType;
	}

	/** The input's connection is passed on to the output. */
	public void makeDefaultPortTransformation() {
		handler.getTransformer().addRule(new PassThroughRule(input, output, true));
	}

	/** Delivers the connection (from the input, else from the repository) at the output if that is connected. */
	public void passDataThrough() throws UserError {
		if (input.isConnected()) {
			output.deliver(input.getDataOrNull(ConnectionInformationContainerIOObject.class));
		} else if (output.isConnected() && isConnectionSpecified()) {
			output.deliver(new ConnectionInformationContainerIOObject(getConnection()));
		}
	}

	public boolean isConnectionSpecified() {
		if (input.isConnected()) {
			return true;
		}
		try {
			String value = handler.getParameterAsString(PARAMETER_CONNECTION_ENTRY);
			return value != null && !value.trim().isEmpty();
		} catch (UndefinedParameterError e) {
			return false;
		}
	}

	/** The connection from the input port, else from the entry; it must be of the selector's type. */
	public ConnectionInformation getConnection() throws UserError {
		ConnectionInformation connection;
		if (input.isConnected()) {
			connection = input.getData(ConnectionInformationContainerIOObject.class).getConnectionInformation();
		} else {
			RepositoryLocation location = getConnectionLocation();
			try {
				ConnectionEntry entry = location.locateData();
				if (entry == null) {
					throw new UserError(handler, "connection.not_found", location);
				}
				connection = ((ConnectionInformationContainerIOObject) entry.retrieveData(null)).getConnectionInformation();
			} catch (RepositoryException e) {
				throw new UserError(handler, e, "connection.not_readable", location, e.getMessage());
			}
		}
		if (connectionType != null && !connectionType.equals(connection.getConfiguration().getType())) {
			throw new UserError(handler, "connection.wrong_type", connection.getConfiguration().getName(),
					connection.getConfiguration().getType(), connectionType);
		}
		return connection;
	}

	/**
	 * The entry location: of the input's connection ("//<repository>/Connections/<name>", if it
	 * comes from a repository), else the parameter's.
	 */
	public RepositoryLocation getConnectionLocation() throws UserError {
		try {
			RepositoryLocationBuilder builder = new RepositoryLocationBuilder().withExpectedDataEntryType(ConnectionEntry.class);
			if (input.isConnected()) {
				ConnectionInformation connection = getConnection();
				if (connection.getRepository() == null) {
					throw new UserError(handler, "connection.not_stored", connection.getConfiguration().getName());
				}
				return builder.buildFromPathComponents(connection.getRepository().getName(),
						new String[] { "Connections", connection.getConfiguration().getName() });
			}
			return builder.buildFromAbsoluteLocation(handler.getParameterAsString(PARAMETER_CONNECTION_ENTRY));
		} catch (MalformedRepositoryLocationException e) {
			throw new UserError(handler, e, "connection.invalid_location", e.getMessage());
		}
	}
}
