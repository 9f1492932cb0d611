// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports;

import java.util.Collection;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.Precondition;

/** A port receiving data and meta data from the output port connected to it. */
public interface InputPort extends Port {

	OutputPort getSource();

	/** The connected output port (same as getSource()). */
	OutputPort getOpposite();

	void connectTo(OutputPort source);

	void disconnect();

	void receive(IOObject object);

	void receiveMD(MetaData metaData);

	void addPrecondition(Precondition precondition);

	Collection<Precondition> getAllPreconditions();

	/** Checks all preconditions against the received meta data, recording errors. */
	void checkPreconditions();
}
