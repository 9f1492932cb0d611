// Stand-in for the host application: a connection passed between operators (and stored in a repository).
package com.solrevex.connection;

import com.solrevex.operator.AbstractIOObject;
import com.solrevex.operator.IOObject;

public class ConnectionInformationContainerIOObject extends AbstractIOObject {

	private static final long serialVersionUID = 1L;

	private final transient ConnectionInformation connectionInformation;

	public ConnectionInformationContainerIOObject(ConnectionInformation connectionInformation) {
		this.connectionInformation = connectionInformation;
	}

	public ConnectionInformation getConnectionInformation() {
		return connectionInformation;
	}

	/** The connection itself is not changed by its users, so a copy shares it. */
	@Override
	public IOObject copy() {
		ConnectionInformationContainerIOObject copy = new ConnectionInformationContainerIOObject(connectionInformation);
		copy.setSource(getSource());
		copy.getAnnotations().putAll(getAnnotations());
		return copy;
	}

	@Override
	public String getName() {
		return connectionInformation.getConfiguration().getName();
	}

	@Override
	public String toString() {
		return "Connection " + connectionInformation;
	}
}
