// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.impl.InputPortsImpl;
import com.solrevex.operator.ports.impl.OutputPortsImpl;
import com.solrevex.tools.patterns.Visitor;

/**
 * An operator holding subprocesses (execution units). By default doWork runs them in order; subclasses
 * move data between the outer ports and the inner ones (port extenders) and add a
 * SubprocessTransformRule for the meta data.
 */
public abstract class OperatorChain extends Operator {

	private final List<ExecutionUnit> subprocesses = new ArrayList<>();

	public OperatorChain(OperatorDescription description, String... subprocessNames) {
		super(description);
		for (String name : subprocessNames) {
			subprocesses.add(new ExecutionUnit(this, name));
		}
	}

	protected OutputPorts createInnerSources(PortOwner portOwner) {
		return new OutputPortsImpl(portOwner);
	}

	protected InputPorts createInnerSinks(PortOwner portOwner) {
		return new InputPortsImpl(portOwner);
	}

	public ExecutionUnit getSubprocess(int index) {
		return subprocesses.get(index);
	}

	public List<ExecutionUnit> getSubprocesses() {
		return Collections.unmodifiableList(subprocesses);
	}

	public int getNumberOfSubprocesses() {
		return subprocesses.size();
	}

	/** All operators inside, recursively. */
	public List<Operator> getAllInnerOperators() {
		List<Operator> all = new ArrayList<>();
		for (ExecutionUnit unit : subprocesses) {
			all.addAll(unit.getAllInnerOperators());
		}
		return all;
	}

	/** The operators directly inside (not those of nested chains). */
	public List<Operator> getImmediateChildren() {
		List<Operator> children = new ArrayList<>();
		for (ExecutionUnit unit : subprocesses) {
			children.addAll(unit.getOperators());
		}
		return children;
	}

	/** Visits this chain and all operators inside. */
	public void walk(Visitor<Operator> visitor) {
		visitor.visit(this);
		for (Operator op : getAllInnerOperators()) {
			visitor.visit(op);
		}
	}

	/** Called once per loop iteration: checks for a stop. */
	public void inApplyLoop() throws ProcessStoppedException {
		checkForStop();
	}

	@Override
	public void doWork() throws OperatorException {
		for (ExecutionUnit unit : subprocesses) {
			unit.execute();
		}
	}

	@Override
	public void processStarts() throws OperatorException {
		super.processStarts();
		for (Operator op : getImmediateChildren()) {
			op.processStarts();
		}
	}

	@Override
	public void processFinished() throws OperatorException {
		for (Operator op : getImmediateChildren()) {
			op.processFinished();
		}
		super.processFinished();
	}

	/** Clones the chain with its subprocesses' operators and connections. */
	@Override
	public Operator cloneOperator(String name, boolean forParallelExecution) {
		OperatorChain clone = (OperatorChain) super.cloneOperator(name, forParallelExecution);
		for (int i = 0; i < subprocesses.size() && i < clone.subprocesses.size(); i++) {
			clone.subprocesses.get(i).cloneFrom(subprocesses.get(i), forParallelExecution);
		}
		return clone;
	}

	@Override
	public List<ProcessSetupError> getErrorList() {
		List<ProcessSetupError> all = super.getErrorList();
		for (ExecutionUnit unit : subprocesses) {
			unit.getInnerSinks().getAllPorts().forEach(p -> all.addAll(p.getErrors()));
		}
		return all;
	}
}
