// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.functions.neuralnet;

import com.solrevex.example.Attribute;

/**
 * An output node summing its inputs: for a nominal label the confidence of the class of classIndex, for a
 * numerical one the prediction scaled back by range and base.
 */
public class OutputNode extends Node {

	private static final long serialVersionUID = 1L;

	private final Attribute label;
	private final int classIndex;
	private final double labelRange;
	private final double labelBase;

	public OutputNode(Node[] inputNodes, Attribute label, int classIndex, double labelRange, double labelBase) {
		super(inputNodes);
		this.label = label;
		this.classIndex = classIndex;
		this.labelRange = labelRange;
		this.labelBase = labelBase;
	}

	public Attribute getLabel() {
		return label;
	}

	public int getClassIndex() {
		return classIndex;
	}

	public double getLabelRange() {
		return labelRange;
	}

	public double getLabelBase() {
		return labelBase;
	}
}
