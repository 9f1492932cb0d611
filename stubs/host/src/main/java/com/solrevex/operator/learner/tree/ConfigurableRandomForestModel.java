// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.tree;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.learner.PredictionModel;

/** Trees of the same training set, combined by a voting strategy. */
public class ConfigurableRandomForestModel extends PredictionModel {

	private static final long serialVersionUID = 1L;

	/** How the trees' predictions are combined. */
	public enum VotingStrategy {
		/** The trees' class confidences are averaged. */
		CONFIDENCE_VOTE
	}

	private final List<TreeModel> models;
	private final VotingStrategy strategy;

	public ConfigurableRandomForestModel(ExampleSet trainingSet, List<TreeModel> models, VotingStrategy strategy) {
		super(trainingSet);
		this.models = new ArrayList<>(models);
		this.strategy = strategy;
	}
}
