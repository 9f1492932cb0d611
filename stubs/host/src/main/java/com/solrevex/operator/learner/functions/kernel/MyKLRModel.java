// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.functions.kernel;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExamples;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.Kernel;

/** A kernel logistic regression for a binominal label: its kernel, examples and the decision formula as text. */
public class MyKLRModel extends PredictionModel {

	private static final long serialVersionUID = 1L;

	private final SVMExamples examples;
	private final Kernel kernel;
	private final String formula;

	public MyKLRModel(ExampleSet trainingSet, SVMExamples examples, Kernel kernel, String formula) {
		super(trainingSet);
		this.examples = examples;
		this.kernel = kernel;
		this.formula = formula;
	}

	public SVMExamples getExampleSet() {
		return examples;
	}

	public Kernel getKernel() {
		return kernel;
	}

	/** The decision function over the attribute names, positive for the positive class. */
	public String getFormula() {
		return formula;
	}
}
