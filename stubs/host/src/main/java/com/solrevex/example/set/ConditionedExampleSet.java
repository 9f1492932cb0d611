// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.set;

/** The names of the conditions examples can be filtered by. */
public class ConditionedExampleSet {

	public static final String[] KNOWN_CONDITION_NAMES = { "all", "correct_predictions", "wrong_predictions",
			"no_missing_attributes", "missing_attributes", "no_missing_labels", "missing_labels",
			"attribute_value_filter", "expression" };

	private ConditionedExampleSet() {
	}
}
