// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.tree;

import com.solrevex.example.Attribute;

/** The attribute's value <= the split value. */
public class LessEqualsSplitCondition extends SplitCondition {

	private static final long serialVersionUID = 1L;

	private final double value;

	public LessEqualsSplitCondition(Attribute attribute, double value) {
		super(attribute.getName());
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	@Override
	public String toString() {
		return getAttributeName() + " <= " + value;
	}
}
