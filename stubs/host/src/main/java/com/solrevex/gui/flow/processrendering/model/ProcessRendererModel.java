// Stand-in for the host application: what the process view shows: the displayed chain, the selected operators,
// the operators' places and their notes. Listeners hear when the displayed chain changes.
package com.solrevex.gui.flow.processrendering.model;

import com.solrevex.gui.flow.processrendering.annotations.model.OperatorAnnotation;
import com.solrevex.gui.flow.processrendering.annotations.model.WorkflowAnnotations;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProcessRendererModel {

	private final List<Operator> selectedOperators = new ArrayList<>();
	private final Map<Operator, Rectangle2D> operatorRects = new WeakHashMap<>();
	private final Map<Operator, WorkflowAnnotations> operatorAnnotations = new WeakHashMap<>();
	private final List<Runnable> displayedChainListeners = new CopyOnWriteArrayList<>();
	private OperatorChain displayedChain;

	public List<Operator> getSelectedOperators() {
		return selectedOperators;
	}

	public void addOperatorToSelection(Operator operator) {
		if (!selectedOperators.contains(operator)) {
			selectedOperators.add(operator);
		}
	}

	public void removeOperatorFromSelection(Operator operator) {
		selectedOperators.remove(operator);
	}

	public OperatorChain getDisplayedChain() {
		return displayedChain;
	}

	public void setDisplayedChain(OperatorChain displayedChain) {
		this.displayedChain = displayedChain;
	}

	public void addDisplayedChainListener(Runnable listener) {
		displayedChainListeners.add(listener);
	}

	public void fireDisplayedChainChanged() {
		displayedChainListeners.forEach(Runnable::run);
	}

	public Rectangle2D getOperatorRect(Operator operator) {
		return operatorRects.get(operator);
	}

	public void setOperatorRect(Operator operator, Rectangle2D rect) {
		if (rect == null) {
			operatorRects.remove(operator);
		} else {
			operatorRects.put(operator, rect);
		}
	}

	/** The notes of the operator, or null when it has none. */
	public WorkflowAnnotations getOperatorAnnotations(Operator operator) {
		return operatorAnnotations.get(operator);
	}

	/** Adds the note to the notes of the operator it is attached to (taking it from any other operator). */
	public void addOperatorAnnotation(OperatorAnnotation annotation) {
		operatorAnnotations.values().forEach(a -> a.getAnnotationsDrawOrder().remove(annotation));
		operatorAnnotations.computeIfAbsent(annotation.getAttachedTo(), o -> new WorkflowAnnotations()).getAnnotationsDrawOrder().add(annotation);
	}
}
