// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.meta;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.learner.PredictionModel;

/** A vote (classification) or average (regression) of several models of the same training set. */
public class BaggingModel extends PredictionModel {

	private static final long serialVersionUID = 1L;

	private final List<Model> models;

	public BaggingModel(ExampleSet trainingSet, List<Model> models) {
		super(trainingSet);
		this.models = new ArrayList<>(models);
	}

	public List<Model> getModels() {
		return models;
	}

	public int getNumberOfModels() {
		return models.size();
	}
}
