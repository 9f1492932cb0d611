// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import com.solrevex.example.ExampleSet;

/** A model learned from an example set. */
public interface Model extends ResultObject {

	/** The attributes and roles of the example set the model was learned from, without the examples. */
	ExampleSet getTrainingHeader();

	/**
	 * The example set with the model's results added (prediction and confidences, or the cluster). The stand-in
	 * does not rebuild the host's learners: its models refuse, a model that the caller brings may apply itself.
	 */
	default ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		throw new UnsupportedOperationException("The host stand-in does not apply " + getClass().getSimpleName());
	}
}
