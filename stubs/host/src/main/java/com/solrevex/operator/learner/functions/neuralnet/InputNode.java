// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.functions.neuralnet;

import com.solrevex.example.Attribute;

/** A node reading an attribute, normalized to (value - base) / range if asked. */
public class InputNode extends Node {

	private static final long serialVersionUID = 1L;

	private final Attribute attribute;
	private final double attributeBase;
	private final double attributeRange;
	private final boolean normalize;

	public InputNode(Attribute attribute, double attributeBase, double attributeRange, boolean normalize) {
		super(new Node[0]);
		this.attribute = attribute;
		this.attributeBase = attributeBase;
		this.attributeRange = attributeRange;
		this.normalize = normalize;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public double getAttributeBase() {
		return attributeBase;
	}

	public double getAttributeRange() {
		return attributeRange;
	}

	public boolean isNormalize() {
		return normalize;
	}
}
