// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.Precondition;

/** An input port: receives what its source delivers and checks its preconditions. */
public class InputPortImpl extends AbstractPort implements InputPort {

	private OutputPort source;
	private final List<Precondition> preconditions = new ArrayList<>();

	public InputPortImpl(Ports<? extends InputPort> ports, String name, boolean simulatesStack) {
		super(ports, name, simulatesStack);
	}

	@Override
	public OutputPort getSource() {
		return source;
	}

	@Override
	public OutputPort getOpposite() {
		return source;
	}

	@Override
	public boolean isConnected() {
		return source != null;
	}

	@Override
	public void connectTo(OutputPort source) {
		source.connectTo(this);
	}

	/** Called by the output port connecting to this one (null on disconnect). */
	void setSource(OutputPort source) {
		this.source = source;
	}

	@Override
	public void disconnect() {
		if (source != null) {
			source.disconnect();
		}
	}

	@Override
	public void receive(IOObject object) {
		setData(object);
	}

	@Override
	public void receiveMD(MetaData metaData) {
		setMetaData(metaData);
	}

	@Override
	public void addPrecondition(Precondition precondition) {
		preconditions.add(precondition);
	}

	@Override
	public Collection<Precondition> getAllPreconditions() {
		return preconditions;
	}

	@Override
	public void checkPreconditions() {
		MetaData md = getMetaData();
		for (Precondition p : preconditions) {
			p.check(md);
		}
	}
}
