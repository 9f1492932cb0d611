// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.Process;
import com.solrevex.ProcessListener;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;

/**
 * The top operator of a process: one subprocess whose inner sinks are the process's results. It starts
 * without inner ports; whoever builds the process creates them.
 */
public class ProcessRootOperator extends OperatorChain {

	private Process process;
	private final List<ProcessListener> processListeners = new ArrayList<>();

	public ProcessRootOperator(OperatorDescription description) {
		super(description, "Main Process");
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	@Override
	public Process getProcess() {
		return process;
	}

	public void addProcessListener(ProcessListener listener) {
		processListeners.add(listener);
	}

	public void removeProcessListener(ProcessListener listener) {
		processListeners.remove(listener);
	}

	/** A copy of the listeners, for the process to notify. */
	public List<ProcessListener> getProcessListeners() {
		return new ArrayList<>(processListeners);
	}

	/** The data arrived at the result ports (inner sinks), in port order. */
	public IOContainer getResults(boolean omitNullResults) {
		return getSubprocess(0).getInnerSinks().createIOContainer(false);
	}
}
