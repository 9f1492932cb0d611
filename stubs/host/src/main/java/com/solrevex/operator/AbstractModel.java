// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.HeaderExampleSet;

/** Base of the models: keeps the header of the training set. */
public abstract class AbstractModel extends AbstractIOObject implements Model {

	private static final long serialVersionUID = 1L;

	private final HeaderExampleSet trainingHeader;

	protected AbstractModel(ExampleSet trainingSet) {
		this.trainingHeader = trainingSet == null ? null : new HeaderExampleSet(trainingSet);
	}

	@Override
	public HeaderExampleSet getTrainingHeader() {
		return trainingHeader;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public String toString() {
		return getName() + (trainingHeader == null ? "" : " learned from " + trainingHeader.getAttributes());
	}
}
