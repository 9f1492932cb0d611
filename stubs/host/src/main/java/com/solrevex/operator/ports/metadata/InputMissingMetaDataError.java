// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.InputPort;

/** A mandatory input gets no (or the wrong kind of) meta data. */
public class InputMissingMetaDataError extends SimpleMetaDataError {

	public InputMissingMetaDataError(InputPort inputPort, Class<? extends IOObject> expectedClass,
			Class<? extends IOObject> receivedClass) {
		super(Severity.ERROR, inputPort, receivedClass == null ? "input_missing" : "expected",
				inputPort.getName(), expectedClass == null ? "?" : expectedClass.getSimpleName(),
				receivedClass == null ? "" : receivedClass.getSimpleName());
	}
}
