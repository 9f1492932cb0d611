/*
 * Makes each port created here an ObsavoOutputPortImpl, added to this collection only when add is
 * true.
 */
package eu.obsavo.operator.ports;

import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.impl.OutputPortsImpl;

/**
 * Output ports that create {@link ObsavoOutputPortImpl} ports.
 */
public class ObsavoOutputPortsImpl extends OutputPortsImpl {

	public ObsavoOutputPortsImpl(PortOwner owner) {
		super(owner);
	}

	@Override
	public OutputPort createPort(String name, boolean add) {
		// Every port is created with simulatesStack true, whatever the caller asks.
		OutputPort port = new ObsavoOutputPortImpl(this, name, true);
		if (add) {
			addPort(port);
		}
		return port;
	}
}
