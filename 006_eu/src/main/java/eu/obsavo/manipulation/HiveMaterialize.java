/*
 * Passes a Hive-backed example set through while asking it to materialize, with the force flag
 * handed to that call to steer cost-based optimization. The constructor requires Hadoop input and
 * attaches a pass-through rule from input to output metadata. doWork materializes the input and
 * then delivers that same example set object.
 */
package eu.obsavo.manipulation;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.operator.ports.metadata.HivePassThroughRule;
import eu.obsavo.operator.ports.metadata.ObsavoPrecondition;

import java.util.List;

public class HiveMaterialize extends ObsavoOperator {

	public static final String PARAMETER_FORCE = "force";
	
	private InputPort exampleSetInput = getInputPorts().createPort("example set input");
	private OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");

	public HiveMaterialize(OperatorDescription description) {
		super(description);
		exampleSetInput.addPrecondition(new ObsavoPrecondition(exampleSetInput));
		getTransformer().addRule(new HivePassThroughRule(exampleSetInput, exampleSetOutput, false));
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Defaults to true; the value is handed unchanged to materialize in doWork.
		types.add(new ParameterTypeBoolean(PARAMETER_FORCE,
				"Force materialization and ignore cost-based optimization.",
				true, true));

		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getHesFromInputPort(exampleSetInput);
		boolean force = getParameterAsBoolean(PARAMETER_FORCE);
		// The input object itself is materialized and delivered, so no new example set is created
		// here.
		inputHes.materialize(this, force);
		exampleSetOutput.deliver(inputHes);
	}

	@Override
	public int getCost() {
		// Reports zero cost for this operator.
		return 0;
	}

}
