// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.impl.AbstractPorts;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

/** Output ports "name 1", "name 2"...; after start() there is always one unconnected port at the end. */
public class OutputPortExtender {

	private final String name;
	private final Ports<OutputPort> ports;
	private final List<OutputPort> managedPorts = new ArrayList<>();
	private boolean started;

	public OutputPortExtender(String name, Ports<OutputPort> ports) {
		this.name = name;
		this.ports = ports;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		if (ports instanceof AbstractPorts) {
			((AbstractPorts<?>) ports).registerUpdateListener(this::updatePorts);
		}
		updatePorts();
	}

	private void updatePorts() {
		while (managedPorts.isEmpty() || managedPorts.get(managedPorts.size() - 1).isConnected()) {
			int index = managedPorts.size() + 1;
			OutputPort port = ports.getPortByName(name + " " + index);
			managedPorts.add(port == null ? ports.createPort(name + " " + index) : port);
		}
	}

	public List<OutputPort> getManagedPorts() {
		return new ArrayList<>(managedPorts);
	}

	/** Delivers the object (a copy per port when asked) to all connected ports. */
	public void deliverToAllPorts(IOObject object, boolean copy) {
		for (OutputPort port : managedPorts) {
			if (port.isConnected()) {
				port.deliver(copy && object != null ? object.copy() : object);
			}
		}
	}

	/** A rule delivering the input's meta data to all ports. */
	public MDTransformationRule makePassThroughRule(InputPort input) {
		return () -> {
			for (OutputPort port : managedPorts) {
				MetaData md = input.getMetaData();
				port.deliverMD(md == null ? null : md.clone());
			}
		};
	}
}
