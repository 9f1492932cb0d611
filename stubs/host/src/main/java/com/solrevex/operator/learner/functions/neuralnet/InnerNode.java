// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.functions.neuralnet;

/** A hidden node: weights[0] is the threshold, weights[i + 1] the weight of input node i. */
public class InnerNode extends Node {

	private static final long serialVersionUID = 1L;

	private final ActivationFunction activationFunction;
	private final double[] weights;

	public InnerNode(Node[] inputNodes, double[] weights, ActivationFunction activationFunction) {
		super(inputNodes);
		this.weights = weights;
		this.activationFunction = activationFunction;
	}

	public ActivationFunction getActivationFunction() {
		return activationFunction;
	}

	public double[] getWeights() {
		return weights;
	}
}
