// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.impl.AbstractPorts;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Pairs of an input port and an output port named "name 1", "name 2"... (e.g. outer inputs and inner
 * sources of a chain). After start() there is always one unconnected pair at the end: connecting it
 * adds the next.
 */
public class PortPairExtender {

	/** An input port and the output port its data passes to. */
	public static class PortPair {

		private final InputPort inputPort;
		private final OutputPort outputPort;

		public PortPair(InputPort inputPort, OutputPort outputPort) {
			this.inputPort = inputPort;
			this.outputPort = outputPort;
		}

		public InputPort getInputPort() {
			return inputPort;
		}

		public OutputPort getOutputPort() {
			return outputPort;
		}
	}

	private final String name;
	private final InputPorts inPorts;
	private final OutputPorts outPorts;
	private final List<PortPair> managedPairs = new ArrayList<>();
	private boolean started;

	public PortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
		this.name = name;
		this.inPorts = inPorts;
		this.outPorts = outPorts;
	}

	/** Creates the first pair and from then on keeps a free pair at the end. */
	public void start() {
		if (started) {
			return;
		}
		started = true;
		Runnable update = this::updatePorts;
		if (inPorts instanceof AbstractPorts) {
			((AbstractPorts<?>) inPorts).registerUpdateListener(update);
		}
		if (outPorts instanceof AbstractPorts) {
			((AbstractPorts<?>) outPorts).registerUpdateListener(update);
		}
		updatePorts();
	}

	/** Whether new pairs are added when the last one gets connected. */
	protected boolean isExtending() {
		return true;
	}

	private void updatePorts() {
		if (managedPairs.isEmpty() || isExtending() && isUsed(managedPairs.get(managedPairs.size() - 1))) {
			int index = managedPairs.size() + 1;
			InputPort in = inPorts.getPortByName(name + " " + index);
			if (in == null) {
				in = inPorts.createPort(name + " " + index);
			}
			OutputPort out = outPorts.getPortByName(name + " " + index);
			if (out == null) {
				out = outPorts.createPort(name + " " + index);
			}
			managedPairs.add(new PortPair(in, out));
		}
	}

	private static boolean isUsed(PortPair pair) {
		return pair.getInputPort().isConnected() || pair.getOutputPort().isConnected();
	}

	public List<PortPair> getManagedPairs() {
		return Collections.unmodifiableList(managedPairs);
	}

	/** Hands each pair's input data to its output. */
	public void passDataThrough() {
		for (PortPair pair : managedPairs) {
			IOObject data = pair.getInputPort().getAnyDataOrNull();
			pair.getOutputPort().deliver(data);
		}
	}

	/** Hook changing the meta data passed from input to output. */
	protected MetaData transformMetaData(MetaData md) {
		return md;
	}

	/** A rule passing each pair's input meta data (through transformMetaData) to its output. */
	public MDTransformationRule makePassThroughRule() {
		return () -> {
			for (PortPair pair : managedPairs) {
				MetaData md = pair.getInputPort().getMetaData();
				if (md != null) {
					md = transformMetaData(md.clone());
					if (md != null) {
						md.addToHistory(pair.getOutputPort());
					}
				}
				pair.getOutputPort().deliverMD(md);
			}
		};
	}

	public String getName() {
		return name;
	}
}
