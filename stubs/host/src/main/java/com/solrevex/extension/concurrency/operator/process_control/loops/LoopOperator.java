// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.extension.concurrency.operator.process_control.loops;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.concurrency.internal.ParallelOperatorChain;
import com.solrevex.operator.ports.CollectingOrIteratingPortPairExtender;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;

/**
 * Runs its subprocess number_of_iterations times (one after the other in the stand-in), each time on a
 * copy of the inputs or, with reuse_results, on the previous iteration's results. The outputs are
 * collected over the iterations (the last ones with reuse_results).
 */
public class LoopOperator extends ParallelOperatorChain {

	public static final String PARAMETER_NUMBER_OF_ITERATIONS = "number_of_iterations";
	public static final String PARAMETER_ITERATION_MACRO = "iteration_macro";
	public static final String PARAMETER_REUSE_RESULTS = "reuse_results";

	private final PortPairExtender inputExtender = new PortPairExtender("input", getInputPorts(), getSubprocess(0).getInnerSources());
	private final CollectingOrIteratingPortPairExtender outputExtender = new CollectingOrIteratingPortPairExtender("output",
			getSubprocess(0).getInnerSinks(), getOutputPorts());

	public LoopOperator(OperatorDescription description) {
		super(description, "Iteration");
		inputExtender.start();
		outputExtender.start();
		getTransformer().addRule(inputExtender.makePassThroughRule());
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(outputExtender.makePassThroughRule());
	}

	@Override
	public void doWork() throws OperatorException {
		boolean reuse = getParameterAsBoolean(PARAMETER_REUSE_RESULTS);
		outputExtender.setOutputMode(reuse ? CollectingOrIteratingPortPairExtender.PortOutputMode.ITERATING
				: CollectingOrIteratingPortPairExtender.PortOutputMode.COLLECTING);
		outputExtender.reset();
		int iterations = getParameterAsInt(PARAMETER_NUMBER_OF_ITERATIONS);
		String macro = getParameterAsString(PARAMETER_ITERATION_MACRO);
		List<PortPairExtender.PortPair> inPairs = inputExtender.getManagedPairs();
		List<IOObject> inputs = new ArrayList<>();
		for (PortPairExtender.PortPair pair : inPairs) {
			inputs.add(pair.getInputPort().getAnyDataOrNull());
		}
		for (int i = 1; i <= iterations; i++) {
			if (macro != null && getProcess() != null) {
				getProcess().getMacroHandler().addMacro(macro, String.valueOf(i));
			}
			List<IOObject> iterationInputs = reuse ? inputs : getDataCopy(inputs, false);
			for (int p = 0; p < inPairs.size(); p++) {
				inPairs.get(p).getOutputPort().deliver(iterationInputs.get(p));
			}
			inApplyLoop();
			getSubprocess(0).execute();
			if (reuse) {
				inputs = new ArrayList<>(outputExtender.getData(IOObject.class));
				while (inputs.size() < inPairs.size()) {
					inputs.add(null);
				}
			}
			outputExtender.collect();
			getProgress().step();
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_ITERATIONS, "Number of iterations.", 1, Integer.MAX_VALUE, 1, false));
		types.add(new ParameterTypeString(PARAMETER_ITERATION_MACRO, "Macro holding the iteration number.", "iteration", false));
		types.add(new ParameterTypeBoolean(PARAMETER_REUSE_RESULTS, "Use each iteration's results as the next iteration's input.",
				false, false));
		return types;
	}
}
