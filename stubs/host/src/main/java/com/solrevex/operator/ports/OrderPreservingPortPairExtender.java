// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports;

import java.util.List;

import com.solrevex.operator.IOObject;

/** A port pair extender that can deliver a list of objects to its outputs in order. */
public class OrderPreservingPortPairExtender extends PortPairExtender {

	public OrderPreservingPortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
		super(name, inPorts, outPorts);
	}

	/** The i-th object to the i-th pair's output. */
	public void deliver(List<? extends IOObject> objects) {
		List<PortPair> pairs = getManagedPairs();
		for (int i = 0; i < objects.size() && i < pairs.size(); i++) {
			pairs.get(i).getOutputPort().deliver(objects.get(i));
		}
	}
}
