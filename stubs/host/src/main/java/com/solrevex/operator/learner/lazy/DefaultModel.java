// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.lazy;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.learner.PredictionModel;

/** Predicts one value for every example: a number, or a class index with a confidence per class. */
public class DefaultModel extends PredictionModel {

	private static final long serialVersionUID = 1L;

	private final double value;
	private final double[] confidences;

	public DefaultModel(ExampleSet trainingSet, double value, double[] confidences) {
		super(trainingSet);
		this.value = value;
		this.confidences = confidences;
	}

	public double getValue() {
		return value;
	}

	/** By class index; null for a numerical label. */
	public double[] getConfidences() {
		return confidences;
	}
}
