// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.tree;

import com.solrevex.example.Attribute;

/** The attribute's nominal value equals the split value. */
public class NominalSplitCondition extends SplitCondition {

	private static final long serialVersionUID = 1L;

	private final String valueString;

	public NominalSplitCondition(Attribute attribute, String valueString) {
		super(attribute.getName());
		this.valueString = valueString;
	}

	public String getValueString() {
		return valueString;
	}

	@Override
	public String toString() {
		return getAttributeName() + " = " + valueString;
	}
}
