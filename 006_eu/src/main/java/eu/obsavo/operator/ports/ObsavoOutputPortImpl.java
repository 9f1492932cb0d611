package eu.obsavo.operator.ports;

import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.impl.OutputPortImpl;

/**
 * The output port of the Obsavo operators and operator chains; created through {@link ObsavoOutputPortsImpl} and
 * by the chains for their inner and outer ports.
 */
public class ObsavoOutputPortImpl extends OutputPortImpl {

	public ObsavoOutputPortImpl(Ports<OutputPort> ports, String name, boolean simulatesStack) {
		super(ports, name, simulatesStack);
	}
}
