// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports;

/** A port pair extender with exactly one pair, never extended. */
public class DummyPortPairExtender extends PortPairExtender {

	public DummyPortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
		super(name, inPorts, outPorts);
	}

	@Override
	protected boolean isExtending() {
		return false;
	}
}
