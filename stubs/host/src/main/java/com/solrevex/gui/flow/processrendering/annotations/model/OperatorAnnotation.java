// Stand-in for the host application: a note attached to an operator.
package com.solrevex.gui.flow.processrendering.annotations.model;

import com.solrevex.operator.Operator;

public class OperatorAnnotation extends WorkflowAnnotation {

	private Operator attachedTo;

	public OperatorAnnotation(String comment, Operator attachedTo) {
		super(comment);
		this.attachedTo = attachedTo;
	}

	public Operator getAttachedTo() {
		return attachedTo;
	}

	public void setAttachedTo(Operator attachedTo) {
		this.attachedTo = attachedTo;
	}
}
