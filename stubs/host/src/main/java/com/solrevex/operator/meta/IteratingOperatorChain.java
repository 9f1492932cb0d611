// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.meta;

import java.util.List;

import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;

/**
 * Runs its subprocess a number of times: the inputs go in, each iteration's outputs are the next
 * iteration's inputs, the last ones are delivered. The iteration number is set as macro.
 */
public class IteratingOperatorChain extends OperatorChain {

	public static final String PARAMETER_ITERATIONS = "iterations";
	public static final String PARAMETER_ITERATION_MACRO = "iteration_macro";

	private final PortPairExtender inputExtender = new PortPairExtender("input", getInputPorts(), getSubprocess(0).getInnerSources());
	private final PortPairExtender outputExtender = new PortPairExtender("output", getSubprocess(0).getInnerSinks(), getOutputPorts());

	public IteratingOperatorChain(OperatorDescription description) {
		super(description, "Iteration");
		inputExtender.start();
		outputExtender.start();
		getTransformer().addRule(inputExtender.makePassThroughRule());
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(outputExtender.makePassThroughRule());
	}

	@Override
	public void doWork() throws OperatorException {
		int iterations = getParameterAsInt(PARAMETER_ITERATIONS);
		String macro = getParameterAsString(PARAMETER_ITERATION_MACRO);
		inputExtender.passDataThrough();
		for (int i = 1; i <= iterations; i++) {
			if (macro != null && getProcess() != null) {
				getProcess().getMacroHandler().addMacro(macro, String.valueOf(i));
			}
			inApplyLoop();
			getSubprocess(0).execute();
			if (i < iterations) {
				List<PortPairExtender.PortPair> in = inputExtender.getManagedPairs();
				List<PortPairExtender.PortPair> out = outputExtender.getManagedPairs();
				for (int p = 0; p < in.size() && p < out.size(); p++) {
					in.get(p).getOutputPort().deliver(out.get(p).getInputPort().getAnyDataOrNull());
				}
			}
		}
		outputExtender.passDataThrough();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_ITERATIONS, "Number of iterations.", 0, Integer.MAX_VALUE, 1, false));
		types.add(new ParameterTypeString(PARAMETER_ITERATION_MACRO, "Macro holding the iteration number.", "iteration", true));
		return types;
	}
}
