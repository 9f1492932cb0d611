// Stand-in for the host application: a note in a process.
package com.solrevex.gui.flow.processrendering.annotations.model;

public abstract class WorkflowAnnotation {

	private final String comment;

	protected WorkflowAnnotation(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return comment;
	}
}
