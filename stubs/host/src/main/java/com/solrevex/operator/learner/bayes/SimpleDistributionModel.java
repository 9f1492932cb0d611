// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.bayes;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.learner.PredictionModel;

/**
 * A naive Bayes model: per class its prior and per attribute and class the distribution (nominal: log probability
 * of each value; numerical: mean, standard deviation, log of the normal density's constant). The program fills the
 * fields by name.
 */
public class SimpleDistributionModel extends PredictionModel {

	private static final long serialVersionUID = 1L;

	private int numberOfClasses;
	private int numberOfAttributes;
	private boolean[] nominal;
	private String className;
	private String[] classValues;
	private String[] attributeNames;
	private String[][] attributeValues;
	private double totalWeight;
	private double[] classWeights;
	private double[][][] weightSums;
	private double[] priors;
	private double[][][] distributionProperties;
	private boolean laplaceCorrectionEnabled;
	private boolean modelRecentlyUpdated;

	public SimpleDistributionModel(ExampleSet trainingSet) {
		super(trainingSet);
	}
}
