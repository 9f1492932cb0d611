// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.PortOwner;

/**
 * A subprocess of an operator chain: its operators and its inner ports (sources: what enters from the
 * chain, sinks: what leaves to it). Operators run in the order of their connections (an operator
 * after all operators delivering to it), otherwise in the order added.
 */
public class ExecutionUnit {

	private final OperatorChain enclosingOperator;
	private final String name;
	private final List<Operator> operators = new ArrayList<>();
	private final OutputPorts innerSources;
	private final InputPorts innerSinks;

	private final PortOwner portOwner = new PortOwner() {

		@Override
		public Operator getOperator() {
			return enclosingOperator;
		}

		@Override
		public String getName() {
			return enclosingOperator.getName() + "." + name;
		}

		@Override
		public ExecutionUnit getConnectionContext() {
			return ExecutionUnit.this;
		}
	};

	public ExecutionUnit(OperatorChain enclosingOperator, String name) {
		this.enclosingOperator = enclosingOperator;
		this.name = name;
		this.innerSources = enclosingOperator.createInnerSources(portOwner);
		this.innerSinks = enclosingOperator.createInnerSinks(portOwner);
	}

	public String getName() {
		return name;
	}

	public OperatorChain getEnclosingOperator() {
		return enclosingOperator;
	}

	public PortOwner getPortOwner() {
		return portOwner;
	}

	public OutputPorts getInnerSources() {
		return innerSources;
	}

	public InputPorts getInnerSinks() {
		return innerSinks;
	}

	public List<Operator> getOperators() {
		return new ArrayList<>(operators);
	}

	public int getNumberOfOperators() {
		return operators.size();
	}

	public List<Operator> getEnabledOperators() {
		List<Operator> enabled = new ArrayList<>();
		for (Operator op : operators) {
			if (op.isEnabled()) {
				enabled.add(op);
			}
		}
		return enabled;
	}

	/** The operators here and, recursively, inside chains here. */
	public List<Operator> getAllInnerOperators() {
		List<Operator> all = new ArrayList<>();
		for (Operator op : operators) {
			all.add(op);
			if (op instanceof OperatorChain) {
				all.addAll(((OperatorChain) op).getAllInnerOperators());
			}
		}
		return all;
	}

	/** Adds the operator (its name made unique in the process); returns its index. */
	public int addOperator(Operator operator) {
		return addOperator(operator, operators.size());
	}

	public int addOperator(Operator operator, int index) {
		if (operator.getExecutionUnit() != null && operator.getExecutionUnit() != this) {
			operator.getExecutionUnit().removeOperator(operator);
		}
		operators.add(index, operator);
		operator.setEnclosingExecutionUnit(this);
		operator.rename(operator.getName());
		return index;
	}

	/** Takes the operator out (its connections stay as they are). */
	public void removeOperator(Operator operator) {
		operators.remove(operator);
		if (operator.getExecutionUnit() == this) {
			operator.setEnclosingExecutionUnit(null);
		}
	}

	/** The name, or "name (n)" if another operator of the process already has it. */
	String uniqueName(String wanted, Operator self) {
		Set<String> taken = new LinkedHashSet<>();
		OperatorChain root = enclosingOperator;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		taken.add(root.getName());
		for (Operator op : root.getAllInnerOperators()) {
			if (op != self) {
				taken.add(op.getName());
			}
		}
		if (root == self) {
			taken.remove(wanted);
		}
		String result = wanted;
		for (int i = 2; taken.contains(result); i++) {
			result = wanted + " (" + i + ")";
		}
		return result;
	}

	/** Enabled operators, each after the operators delivering to it (order added otherwise). */
	public List<Operator> topologicalSort() {
		List<Operator> enabled = getEnabledOperators();
		Map<Operator, Set<Operator>> predecessors = new LinkedHashMap<>();
		for (Operator op : enabled) {
			Set<Operator> preds = new LinkedHashSet<>();
			for (InputPort in : op.getInputPorts().getAllPorts()) {
				if (in.isConnected()) {
					Operator source = in.getSource().getPorts().getOwner().getOperator();
					if (source != enclosingOperator && enabled.contains(source) && source != op) {
						preds.add(source);
					}
				}
			}
			predecessors.put(op, preds);
		}
		List<Operator> sorted = new ArrayList<>();
		while (sorted.size() < enabled.size()) {
			Operator next = null;
			for (Operator op : enabled) {
				if (!sorted.contains(op) && sorted.containsAll(predecessors.get(op))) {
					next = op;
					break;
				}
			}
			if (next == null) { // a cycle: the rest in the order added
				for (Operator op : enabled) {
					if (!sorted.contains(op)) {
						sorted.add(op);
					}
				}
				break;
			}
			sorted.add(next);
		}
		return sorted;
	}

	/** Runs the operators in order. Data is handed on by the output ports as delivered. */
	public void execute() throws OperatorException {
		for (Operator op : getAllInnerOperators()) {
			op.getInputPorts().clear(Port.CLEAR_DATA);
			op.getOutputPorts().clear(Port.CLEAR_DATA);
		}
		innerSinks.clear(Port.CLEAR_DATA);
		for (InputPort sink : innerSinks.getAllPorts()) {
			if (sink.isConnected() && sink.getSource().getPorts() == innerSources) {
				sink.receive(sink.getSource().getAnyDataOrNull());
			}
		}
		for (OutputPort source : innerSources.getAllPorts()) {
			if (source.isConnected() && source.getAnyDataOrNull() != null) {
				source.getDestination().receive(source.getAnyDataOrNull());
			}
		}
		for (Operator op : topologicalSort()) {
			op.execute();
		}
	}

	/** Passes meta data through the operators in order (inner sources deliver what they hold). */
	public void transformMetaData() {
		for (OutputPort source : innerSources.getAllPorts()) {
			if (source.isConnected()) {
				source.getDestination().receiveMD(source.getMetaData());
			}
		}
		for (Operator op : getOperators()) {
			for (InputPort in : op.getInputPorts().getAllPorts()) {
				if (!in.isConnected()) {
					in.receiveMD(null);
				}
			}
		}
		for (Operator op : topologicalSort()) {
			op.transformMetaData();
		}
	}

	/** Copies the operators and connections of another unit (of a chain of the same class) into this one. */
	void cloneFrom(ExecutionUnit original, boolean forParallelExecution) {
		Map<Operator, Operator> copies = new LinkedHashMap<>();
		for (Operator op : original.operators) {
			Operator copy = op.cloneOperator(op.getName(), forParallelExecution);
			operators.add(copy);
			copy.setEnclosingExecutionUnit(this);
			copies.put(op, copy);
		}
		List<OutputPort> outputs = new ArrayList<>(original.innerSources.getAllPorts());
		for (Operator op : original.operators) {
			outputs.addAll(op.getOutputPorts().getAllPorts());
		}
		for (OutputPort out : outputs) {
			if (!out.isConnected()) {
				continue;
			}
			InputPort in = out.getDestination();
			OutputPort outCopy = counterpart(out, original, copies, false);
			InputPort inCopy = counterpart(in, original, copies, true);
			if (outCopy != null && inCopy != null) {
				outCopy.connectTo(inCopy);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private <P extends Port> P counterpart(P port, ExecutionUnit original, Map<Operator, Operator> copies, boolean input) {
		if (port.getPorts() == original.innerSources) {
			return (P) innerSources.getPortByName(port.getName());
		}
		if (port.getPorts() == original.innerSinks) {
			return (P) innerSinks.getPortByName(port.getName());
		}
		Operator copy = copies.get(port.getPorts().getOwner().getOperator());
		if (copy == null) {
			return null;
		}
		return (P) (input ? copy.getInputPorts().getPortByName(port.getName()) : copy.getOutputPorts().getPortByName(port.getName()));
	}

	@Override
	public String toString() {
		return portOwner.getName();
	}
}
