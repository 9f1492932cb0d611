// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.rules;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.learner.PredictionModel;

import java.util.List;

/** An ordered rule list: the first rule whose terms hold gives the prediction. */
public class RuleModel extends PredictionModel {

	private static final long serialVersionUID = 1L;

	private final List<Rule> rules;

	public RuleModel(ExampleSet trainingSet, List<Rule> rules) {
		super(trainingSet);
		this.rules = rules;
	}

	public List<Rule> getRules() {
		return rules;
	}
}
