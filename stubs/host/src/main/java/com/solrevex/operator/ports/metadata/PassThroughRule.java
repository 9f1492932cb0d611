// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

/** Delivers (a copy of) the input's meta data at the output; missing mandatory input is an error. */
public class PassThroughRule implements MDTransformationRule {

	private final InputPort inputPort;
	private final OutputPort outputPort;
	private final boolean optional;

	public PassThroughRule(InputPort inputPort, OutputPort outputPort, boolean optional) {
		this.inputPort = inputPort;
		this.outputPort = outputPort;
		this.optional = optional;
	}

	@Override
	public void transformMD() {
		MetaData md = inputPort.getMetaData();
		if (md == null) {
			if (!optional) {
				inputPort.addError(new InputMissingMetaDataError(inputPort, null, null));
			}
			outputPort.deliverMD(null);
			return;
		}
		MetaData modified = modifyMetaData(md.clone());
		if (modified != null) {
			modified.addToHistory(outputPort);
		}
		outputPort.deliverMD(modified);
	}

	/** Hook to change the passed meta data. */
	public MetaData modifyMetaData(MetaData metaData) {
		return metaData;
	}
}
