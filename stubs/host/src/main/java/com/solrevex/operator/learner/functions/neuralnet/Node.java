// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.functions.neuralnet;

import java.io.Serializable;

/** A node of a neural net, fed by its input nodes. */
public abstract class Node implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Node[] inputNodes;

	protected Node(Node[] inputNodes) {
		this.inputNodes = inputNodes;
	}

	public Node[] getInputNodes() {
		return inputNodes;
	}
}
