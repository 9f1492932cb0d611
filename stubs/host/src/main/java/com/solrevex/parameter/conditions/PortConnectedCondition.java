// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter.conditions;

import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.PortProvider;
import com.solrevex.parameter.ParameterHandler;

/** Fulfilled when the provided port's connection state is the given one. */
public class PortConnectedCondition extends ParameterCondition {

	private final PortProvider portProvider;
	private final boolean portConnected;

	public PortConnectedCondition(ParameterHandler handler, PortProvider portProvider, boolean becomeMandatory, boolean portConnected) {
		super(handler, becomeMandatory);
		this.portProvider = portProvider;
		this.portConnected = portConnected;
	}

	@Override
	public boolean isConditionFullfilled() {
		Port port = portProvider.getPort();
		return port != null && port.isConnected() == portConnected;
	}
}
