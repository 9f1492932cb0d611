// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;

/** Meta data of a model, with the meta data of the set it was trained on. */
public class ModelMetaData extends MetaData {

	private static final long serialVersionUID = 1L;

	private ExampleSetMetaData trainingSetMetaData;

	public ModelMetaData(Class<? extends IOObject> modelClass, ExampleSetMetaData trainingSetMetaData) {
		super(modelClass);
		this.trainingSetMetaData = trainingSetMetaData;
	}

	public ExampleSetMetaData getTrainingSetMetaData() {
		return trainingSetMetaData;
	}

	@Override
	public ModelMetaData clone() {
		ModelMetaData clone = (ModelMetaData) super.clone();
		clone.trainingSetMetaData = trainingSetMetaData == null ? null : trainingSetMetaData.clone();
		return clone;
	}
}
