// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.OutputPort;

/** Delivers new meta data (of a class, or a given prototype's copy) at an output port. */
public class GenerateNewMDRule implements MDTransformationRule {

	private final OutputPort outputPort;
	private final MetaData unmodifiedMetaData;

	public GenerateNewMDRule(OutputPort outputPort, Class<? extends IOObject> cls) {
		this(outputPort, new MetaData(cls));
	}

	public GenerateNewMDRule(OutputPort outputPort, MetaData unmodifiedMetaData) {
		this.outputPort = outputPort;
		this.unmodifiedMetaData = unmodifiedMetaData;
	}

	@Override
	public void transformMD() {
		MetaData md = modifyMetaData(unmodifiedMetaData.clone());
		if (md != null) {
			md.addToHistory(outputPort);
		}
		outputPort.deliverMD(md);
	}

	/** Hook to change the generated meta data. */
	public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
		return unmodifiedMetaData;
	}
}
