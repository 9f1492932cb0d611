// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.impl.AbstractPorts;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;

/**
 * Input ports "name 1", "name 2"...; after start() there is always one unconnected port at the end.
 * The first minNumber ports are mandatory and expect the given meta data.
 */
public class InputPortExtender {

	private final String name;
	private final Ports<InputPort> ports;
	private final MetaData preconditionMetaData;
	private final int minNumber;
	private final List<InputPort> managedPorts = new ArrayList<>();
	private boolean started;

	public InputPortExtender(String name, Ports<InputPort> ports) {
		this(name, ports, null, 0);
	}

	public InputPortExtender(String name, Ports<InputPort> ports, MetaData preconditionMetaData, boolean firstIsMandatory) {
		this(name, ports, preconditionMetaData, firstIsMandatory ? 1 : 0);
	}

	public InputPortExtender(String name, Ports<InputPort> ports, MetaData preconditionMetaData, int minNumber) {
		this.name = name;
		this.ports = ports;
		this.preconditionMetaData = preconditionMetaData;
		this.minNumber = minNumber;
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
		while (managedPorts.size() < Math.max(1, minNumber)
				|| managedPorts.get(managedPorts.size() - 1).isConnected()) {
			int index = managedPorts.size() + 1;
			InputPort port = ports.getPortByName(name + " " + index);
			if (port == null) {
				port = ports.createPort(name + " " + index);
				if (preconditionMetaData != null) {
					boolean mandatory = index <= minNumber;
					port.addPrecondition(new SimplePrecondition(port, preconditionMetaData, mandatory));
				}
			}
			managedPorts.add(port);
		}
	}

	public List<InputPort> getManagedPorts() {
		return new ArrayList<>(managedPorts);
	}

	/** The data of the connected ports; with unfold, collections are replaced by their elements. */
	@SuppressWarnings("unchecked")
	public <T extends IOObject> List<T> getData(Class<T> desiredClass, boolean unfold) throws UserError {
		List<T> result = new ArrayList<>();
		for (InputPort port : managedPorts) {
			if (!port.isConnected()) {
				continue;
			}
			IOObject data = port.getAnyDataOrNull();
			if (unfold && data instanceof IOObjectCollection) {
				for (IOObject o : ((IOObjectCollection<?>) data).getObjectsRecursive()) {
					if (desiredClass.isInstance(o)) {
						result.add((T) o);
					}
				}
			} else if (data != null) {
				result.add(port.getData(desiredClass));
			}
		}
		return result;
	}

	/** The meta data of the connected ports (unfolded: element meta data of collections). */
	public List<MetaData> getMetaData(boolean unfold) {
		List<MetaData> result = new ArrayList<>();
		for (InputPort port : managedPorts) {
			MetaData md = port.getMetaData();
			if (md == null) {
				continue;
			}
			if (unfold && md instanceof com.solrevex.operator.ports.metadata.CollectionMetaData) {
				md = ((com.solrevex.operator.ports.metadata.CollectionMetaData) md).getElementMetaData();
			}
			result.add(md);
		}
		return result;
	}
}
