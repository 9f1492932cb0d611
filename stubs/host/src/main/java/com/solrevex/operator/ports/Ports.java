// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports;

import java.util.List;

import com.solrevex.operator.IOContainer;

/** The ordered, named ports of one kind of a port owner. */
public interface Ports<T extends Port> {

	PortOwner getOwner();

	T getPortByName(String name);

	T getPortByIndex(int index);

	List<T> getAllPorts();

	int getNumberOfPorts();

	int getNumberOfConnectedPorts();

	String[] getPortNames();

	boolean containsPort(T port);

	void addPort(T port);

	void removePort(T port);

	/** Creates and adds a port. */
	T createPort(String name);

	/** Creates a port, adding it only when add is set. */
	T createPort(String name, boolean add);

	void clear(int clearFlags);

	void disconnectAll();

	/** The data of the ports (only connected ones when onlyConnected), in port order. */
	IOContainer createIOContainer(boolean onlyConnected);
}
