// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.impl;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.metadata.MetaData;

/** An output port: what it is given it keeps and hands to the connected input port. */
public class OutputPortImpl extends AbstractPort implements OutputPort {

	private InputPort destination;

	public OutputPortImpl(Ports<OutputPort> ports, String name, boolean simulatesStack) {
		super(ports, name, simulatesStack);
	}

	@Override
	public InputPort getDestination() {
		return destination;
	}

	@Override
	public InputPort getOpposite() {
		return destination;
	}

	@Override
	public boolean isConnected() {
		return destination != null;
	}

	/** Connects to the input port, replacing both ends' earlier connections. */
	@Override
	public void connectTo(InputPort inputPort) {
		if (destination == inputPort) {
			return;
		}
		disconnect();
		if (inputPort.isConnected()) {
			inputPort.disconnect();
		}
		destination = inputPort;
		if (inputPort instanceof InputPortImpl) {
			((InputPortImpl) inputPort).setSource(this);
		}
		if (getMetaData() != null) {
			inputPort.receiveMD(getMetaData());
		}
		AbstractPorts.fireUpdate(getPorts());
		AbstractPorts.fireUpdate(inputPort.getPorts());
	}

	@Override
	public void disconnect() {
		InputPort old = destination;
		if (old instanceof InputPortImpl) {
			((InputPortImpl) old).setSource(null);
		}
		destination = null;
		if (old != null) {
			AbstractPorts.fireUpdate(getPorts());
			AbstractPorts.fireUpdate(old.getPorts());
		}
	}

	@Override
	public void deliver(IOObject object) {
		setData(object);
		if (destination != null) {
			destination.receive(object);
		}
	}

	@Override
	public void deliverMD(MetaData metaData) {
		setMetaData(metaData);
		if (destination != null) {
			destination.receiveMD(metaData);
		}
	}
}
