// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.rules;

import com.solrevex.operator.learner.tree.SplitCondition;

import java.io.Serializable;
import java.util.List;

/** A rule: the terms that must all hold (none for a default rule), the class it gives and its confidences. */
public class Rule implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<SplitCondition> terms;
	private final String label;
	private final double[] confidences;

	public Rule(List<SplitCondition> terms, String label, double[] confidences) {
		this.terms = terms;
		this.label = label;
		this.confidences = confidences;
	}

	public List<SplitCondition> getTerms() {
		return terms;
	}

	public String getLabel() {
		return label;
	}

	/** By class index of the label's mapping. */
	public double[] getConfidences() {
		return confidences;
	}
}
