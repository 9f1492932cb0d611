// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;

/** Input ports of an owner. */
public interface InputPorts extends Ports<InputPort> {

	/** A port expecting data of the class (a mandatory precondition). */
	InputPort createPort(String name, Class<? extends IOObject> expectedClass);

	/** A port expecting meta data compatible with the given (a mandatory precondition). */
	InputPort createPort(String name, MetaData expected);

	void checkPreconditions();
}
