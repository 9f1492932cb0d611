// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.Ports;

/** An ordered list of ports with unique names. */
public abstract class AbstractPorts<T extends Port> implements Ports<T> {

	private final PortOwner owner;
	private final List<T> ports = new ArrayList<>();
	private final List<Runnable> updateListeners = new ArrayList<>();

	protected AbstractPorts(PortOwner owner) {
		this.owner = owner;
	}

	@Override
	public PortOwner getOwner() {
		return owner;
	}

	@Override
	public T getPortByName(String name) {
		for (T port : ports) {
			if (port.getName().equals(name)) {
				return port;
			}
		}
		return null;
	}

	@Override
	public T getPortByIndex(int index) {
		return ports.get(index);
	}

	@Override
	public List<T> getAllPorts() {
		return Collections.unmodifiableList(ports);
	}

	@Override
	public int getNumberOfPorts() {
		return ports.size();
	}

	@Override
	public int getNumberOfConnectedPorts() {
		int n = 0;
		for (T port : ports) {
			if (port.isConnected()) {
				n++;
			}
		}
		return n;
	}

	@Override
	public String[] getPortNames() {
		String[] names = new String[ports.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ports.get(i).getName();
		}
		return names;
	}

	@Override
	public boolean containsPort(T port) {
		return ports.contains(port);
	}

	@Override
	public void addPort(T port) {
		if (getPortByName(port.getName()) != null) {
			throw new IllegalArgumentException("Port name already used: " + port.getName());
		}
		ports.add(port);
	}

	@Override
	public void removePort(T port) {
		if (port.isConnected()) {
			disconnect(port);
		}
		ports.remove(port);
	}

	protected abstract void disconnect(T port);

	@Override
	public T createPort(String name) {
		return createPort(name, true);
	}

	@Override
	public void clear(int clearFlags) {
		for (T port : ports) {
			port.clear(clearFlags);
		}
	}

	@Override
	public void disconnectAll() {
		for (T port : ports) {
			if (port.isConnected()) {
				disconnect(port);
			}
		}
	}

	@Override
	public IOContainer createIOContainer(boolean onlyConnected) {
		List<IOObject> result = new ArrayList<>();
		for (T port : ports) {
			if (!onlyConnected || port.isConnected()) {
				IOObject data = port.getAnyDataOrNull();
				if (data != null) {
					result.add(data);
				}
			}
		}
		return new IOContainer(result);
	}

	/** Hears of connections made or removed at these ports (port extenders add ports then). */
	public void registerUpdateListener(Runnable listener) {
		updateListeners.add(listener);
	}

	public void fireUpdate() {
		for (Runnable listener : new ArrayList<>(updateListeners)) {
			listener.run();
		}
	}

	static void fireUpdate(Ports<?> ports) {
		if (ports instanceof AbstractPorts) {
			((AbstractPorts<?>) ports).fireUpdate();
		}
	}

	@Override
	public String toString() {
		return ports.toString();
	}
}
