// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.impl;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;

/** Input ports of an owner. */
public class InputPortsImpl extends AbstractPorts<InputPort> implements InputPorts {

	public InputPortsImpl(PortOwner owner) {
		super(owner);
	}

	@Override
	public InputPort createPort(String name, boolean add) {
		InputPort port = new InputPortImpl(this, name, true);
		if (add) {
			addPort(port);
		}
		return port;
	}

	@Override
	public InputPort createPort(String name, Class<? extends IOObject> expectedClass) {
		return createPort(name, new MetaData(expectedClass));
	}

	@Override
	public InputPort createPort(String name, MetaData expected) {
		InputPort port = createPort(name);
		port.addPrecondition(new SimplePrecondition(port, expected));
		return port;
	}

	@Override
	protected void disconnect(InputPort port) {
		port.disconnect();
	}

	@Override
	public void checkPreconditions() {
		for (InputPort port : getAllPorts()) {
			port.checkPreconditions();
		}
	}
}
