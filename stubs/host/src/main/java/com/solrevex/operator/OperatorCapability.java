// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

/** What kinds of data a learner can handle. */
public enum OperatorCapability {
	POLYNOMINAL_ATTRIBUTES("polynominal attributes"), BINOMINAL_ATTRIBUTES("binominal attributes"),
	NUMERICAL_ATTRIBUTES("numerical attributes"), POLYNOMINAL_LABEL("polynominal label"), BINOMINAL_LABEL("binominal label"),
	NUMERICAL_LABEL("numerical label"), ONE_CLASS_LABEL("one class label"), NO_LABEL("unlabeled"),
	UPDATABLE("updatable"), WEIGHTED_EXAMPLES("weighted examples"), MISSING_VALUES("missing values");

	private final String description;

	OperatorCapability(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return description;
	}
}
