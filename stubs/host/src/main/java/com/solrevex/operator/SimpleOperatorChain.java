// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;

/** A chain with one subprocess: inputs pass to its sources, its sinks to the outputs. */
public class SimpleOperatorChain extends OperatorChain {

	private final PortPairExtender inputExtender = new PortPairExtender("in", getInputPorts(), getSubprocess(0).getInnerSources());
	private final PortPairExtender outputExtender = new PortPairExtender("out", getSubprocess(0).getInnerSinks(), getOutputPorts());

	public SimpleOperatorChain(OperatorDescription description) {
		this(description, "Nested Chain");
	}

	public SimpleOperatorChain(OperatorDescription description, String subprocessName) {
		super(description, subprocessName);
		inputExtender.start();
		outputExtender.start();
		getTransformer().addRule(inputExtender.makePassThroughRule());
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(outputExtender.makePassThroughRule());
	}

	@Override
	public void doWork() throws OperatorException {
		inputExtender.passDataThrough();
		getSubprocess(0).execute();
		outputExtender.passDataThrough();
	}
}
