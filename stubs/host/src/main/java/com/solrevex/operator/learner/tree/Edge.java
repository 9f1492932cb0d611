// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.tree;

import java.io.Serializable;

/** An edge from a tree node to a child, followed under its condition. */
public class Edge implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Tree child;
	private final SplitCondition condition;

	public Edge(Tree child, SplitCondition condition) {
		this.child = child;
		this.condition = condition;
	}

	public Tree getChild() {
		return child;
	}

	public SplitCondition getCondition() {
		return condition;
	}
}
