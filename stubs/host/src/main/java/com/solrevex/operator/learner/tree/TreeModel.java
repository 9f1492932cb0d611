// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.tree;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.learner.PredictionModel;

/** A decision tree model. */
public class TreeModel extends PredictionModel {

	private static final long serialVersionUID = 1L;

	private final Tree root;

	public TreeModel(ExampleSet trainingSet, Tree root) {
		super(trainingSet);
		this.root = root;
	}

	public Tree getRoot() {
		return root;
	}
}
