// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;

/** Meta data of a prediction model. */
public class PredictionModelMetaData extends ModelMetaData {

	private static final long serialVersionUID = 1L;

	public PredictionModelMetaData(Class<? extends IOObject> modelClass, ExampleSetMetaData trainingSetMetaData) {
		super(modelClass, trainingSetMetaData);
	}
}
