// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import com.solrevex.example.ExampleSet;

/** A model learned from an example set. */
public interface Model extends ResultObject {

	/** The attributes and roles of the example set the model was learned from, without the examples. */
	ExampleSet getTrainingHeader();
}
