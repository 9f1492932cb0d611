// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;

/** A port delivering data and meta data to the input port connected to it. */
public interface OutputPort extends Port {

	InputPort getDestination();

	/** The connected input port (same as getDestination()). */
	InputPort getOpposite();

	void connectTo(InputPort destination);

	void disconnect();

	void deliver(IOObject object);

	void deliverMD(MetaData metaData);
}
