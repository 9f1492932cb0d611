// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.concurrency.internal;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.UndefinedParameterError;

/** A chain that may run its iterations in parallel (parameter enable_parallel_execution). */
public abstract class ParallelOperatorChain extends OperatorChain {

	public static final String PARAMETER_ENABLE_PARALLEL_EXECUTION = "enable_parallel_execution";

	public ParallelOperatorChain(OperatorDescription description, String... subprocessNames) {
		super(description, subprocessNames);
	}

	/** Whether the iterations may run in parallel: as the parameter says. */
	protected boolean checkParallelizability() {
		return getParameterAsBoolean(PARAMETER_ENABLE_PARALLEL_EXECUTION);
	}

	/** A copy of the input for one iteration (null stays null). */
	@SuppressWarnings("unchecked")
	protected <T extends IOObject> T getDataCopy(IOObject input, boolean materializeIfPossible) throws UndefinedParameterError {
		return input == null ? null : (T) input.copy();
	}

	/** Copies of the inputs, in order. */
	protected List<IOObject> getDataCopy(List<IOObject> inputs, boolean materializeIfPossible) throws UndefinedParameterError {
		List<IOObject> copies = new ArrayList<>();
		for (IOObject input : inputs) {
			copies.add(getDataCopy(input, materializeIfPossible));
		}
		return copies;
	}

	/** The first type is enable_parallel_execution. */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();
		types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_PARALLEL_EXECUTION,
				"Run the iterations in parallel where possible.", true, false));
		types.addAll(super.getParameterTypes());
		return types;
	}
}
