// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.preprocessing;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.AbstractModel;

/** A model transforming the data of example sets. */
public abstract class PreprocessingModel extends AbstractModel {

	private static final long serialVersionUID = 1L;

	protected PreprocessingModel(ExampleSet trainingSet) {
		super(trainingSet);
	}
}
