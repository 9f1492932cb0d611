// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.impl;

import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;

/** Output ports of an owner. */
public class OutputPortsImpl extends AbstractPorts<OutputPort> implements OutputPorts {

	public OutputPortsImpl(PortOwner owner) {
		super(owner);
	}

	@Override
	public OutputPort createPort(String name, boolean add) {
		OutputPort port = new OutputPortImpl(this, name, true);
		if (add) {
			addPort(port);
		}
		return port;
	}

	@Override
	protected void disconnect(OutputPort port) {
		port.disconnect();
	}
}
