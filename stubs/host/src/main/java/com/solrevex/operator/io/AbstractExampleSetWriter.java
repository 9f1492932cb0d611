// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.io;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

/** Takes an example set at "input", writes it, and passes it on at "through". */
public abstract class AbstractExampleSetWriter extends Operator {

	private final InputPort input = getInputPorts().createPort("input");
	private final OutputPort through = getOutputPorts().createPort("through");

	public AbstractExampleSetWriter(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(input, through);
	}

	public abstract ExampleSet write(ExampleSet exampleSet) throws OperatorException;

	@Override
	public void doWork() throws OperatorException {
		through.deliver(write(input.getData(ExampleSet.class)));
	}

	/** All attributes (regular and special) in order. */
	protected static List<Attribute> allAttributes(ExampleSet exampleSet) {
		List<Attribute> attributes = new ArrayList<>();
		Iterator<AttributeRole> roles = exampleSet.getAttributes().allAttributeRoles();
		while (roles.hasNext()) {
			attributes.add(roles.next().getAttribute());
		}
		return attributes;
	}
}
