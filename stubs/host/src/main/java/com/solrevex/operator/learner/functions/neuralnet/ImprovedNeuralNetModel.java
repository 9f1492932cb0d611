// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.functions.neuralnet;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.learner.PredictionModel;

/** A feed-forward neural net: input nodes, hidden nodes, output nodes. */
public class ImprovedNeuralNetModel extends PredictionModel {

	private static final long serialVersionUID = 1L;

	private final InputNode[] inputNodes;
	private final InnerNode[] innerNodes;
	private final OutputNode[] outputNodes;

	public ImprovedNeuralNetModel(ExampleSet trainingSet, InputNode[] inputNodes, InnerNode[] innerNodes,
			OutputNode[] outputNodes) {
		super(trainingSet);
		this.inputNodes = inputNodes;
		this.innerNodes = innerNodes;
		this.outputNodes = outputNodes;
	}

	public InputNode[] getInputNodes() {
		return inputNodes;
	}

	public InnerNode[] getInnerNodes() {
		return innerNodes;
	}

	public OutputNode[] getOutputNodes() {
		return outputNodes;
	}
}
