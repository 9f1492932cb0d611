// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;

/** Expects meta data compatible with the given; missing input is an error when mandatory. */
public class SimplePrecondition extends AbstractPrecondition {

	private final MetaData requiredMetaData;
	private final boolean mandatory;

	public SimplePrecondition(InputPort inputPort, MetaData requiredMetaData) {
		this(inputPort, requiredMetaData, true);
	}

	public SimplePrecondition(InputPort inputPort, MetaData requiredMetaData, boolean mandatory) {
		super(inputPort);
		this.requiredMetaData = requiredMetaData;
		this.mandatory = mandatory;
	}

	protected boolean isMandatory() {
		return mandatory;
	}

	@Override
	public void check(MetaData metaData) {
		if (metaData == null) {
			if (isMandatory()) {
				getInputPort().addError(new InputMissingMetaDataError(getInputPort(), requiredMetaData.getObjectClass(), null));
			}
		} else if (!metaData.isCompatible(requiredMetaData, CompatibilityLevel.RUNTIME)) {
			getInputPort().addError(new InputMissingMetaDataError(getInputPort(), requiredMetaData.getObjectClass(), metaData.getObjectClass()));
		}
	}

	@Override
	public String getDescription() {
		return "expects: " + requiredMetaData.getDescription();
	}

	@Override
	public boolean isCompatible(MetaData input, CompatibilityLevel level) {
		return input != null && input.isCompatible(requiredMetaData, level);
	}

	@Override
	public MetaData getExpectedMetaData() {
		return requiredMetaData;
	}
}
