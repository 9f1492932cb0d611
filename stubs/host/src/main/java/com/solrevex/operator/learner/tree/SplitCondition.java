// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.tree;

import java.io.Serializable;

/** The condition on one attribute under which a tree edge is followed. */
public abstract class SplitCondition implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String attributeName;

	protected SplitCondition(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeName() {
		return attributeName;
	}
}
