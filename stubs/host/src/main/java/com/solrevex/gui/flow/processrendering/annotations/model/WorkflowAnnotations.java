// Stand-in for the host application: the notes of an operator, in drawing order (last on top).
package com.solrevex.gui.flow.processrendering.annotations.model;

import java.util.ArrayList;
import java.util.List;

public class WorkflowAnnotations {

	private final List<WorkflowAnnotation> drawOrder = new ArrayList<>();

	public List<WorkflowAnnotation> getAnnotationsDrawOrder() {
		return drawOrder;
	}
}
