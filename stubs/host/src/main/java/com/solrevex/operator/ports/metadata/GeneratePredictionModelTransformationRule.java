// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

/** Delivers prediction model meta data of the class, trained on the example set at the input. */
public class GeneratePredictionModelTransformationRule implements MDTransformationRule {

	private final InputPort exampleSetInput;
	private final OutputPort modelOutput;
	private final Class<? extends IOObject> modelClass;

	public GeneratePredictionModelTransformationRule(InputPort exampleSetInput, OutputPort modelOutput,
			Class<? extends IOObject> modelClass) {
		this.exampleSetInput = exampleSetInput;
		this.modelOutput = modelOutput;
		this.modelClass = modelClass;
	}

	@Override
	public void transformMD() {
		MetaData input = exampleSetInput.getMetaData();
		ExampleSetMetaData trainingSet = input instanceof ExampleSetMetaData ? ((ExampleSetMetaData) input).clone() : null;
		PredictionModelMetaData md = new PredictionModelMetaData(modelClass, trainingSet);
		md.addToHistory(modelOutput);
		modelOutput.deliverMD(md);
	}
}
