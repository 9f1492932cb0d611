// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.tree;

import com.solrevex.example.Attribute;

/** The attribute's value is missing. */
public class NumericalMissingSplitCondition extends SplitCondition {

	private static final long serialVersionUID = 1L;

	public NumericalMissingSplitCondition(Attribute attribute) {
		super(attribute.getName());
	}

	@Override
	public String toString() {
		return getAttributeName() + " = ?";
	}
}
