// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.AbstractModel;

/** A model predicting the label of its training set. */
public abstract class PredictionModel extends AbstractModel {

	private static final long serialVersionUID = 1L;

	protected PredictionModel(ExampleSet trainingSet) {
		super(trainingSet);
	}

	/** The label of the training header. */
	public Attribute getLabel() {
		return getTrainingHeader().getAttributes().getLabel();
	}
}
