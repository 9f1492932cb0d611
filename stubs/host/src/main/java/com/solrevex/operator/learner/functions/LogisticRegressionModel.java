// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.functions;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.learner.PredictionModel;

/**
 * A logistic regression for a binominal label: a coefficient per regular attribute of the training set (in their
 * order), then the intercept if added. The variances are not kept.
 */
public class LogisticRegressionModel extends PredictionModel {

	private static final long serialVersionUID = 1L;

	private final String[] attributeNames;
	private final double[] beta;

	public LogisticRegressionModel(ExampleSet trainingSet, double[] beta, double[] variance, boolean interceptAdded) {
		super(trainingSet);
		this.beta = beta;
		List<String> names = new ArrayList<>();
		for (Attribute attribute : trainingSet.getAttributes()) {
			names.add(attribute.getName());
		}
		this.attributeNames = names.toArray(new String[0]);
	}

	public String[] getAttributeNames() {
		return attributeNames;
	}

	public double[] getCoefficients() {
		return beta;
	}
}
