package eu.obsavo.operator.ports.quickfix;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.quickfix.AbstractQuickFix;
import com.solrevex.parameter.Parameters;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Quick fix replacing the source operator by a new operator of the target class at the same place: the specified
 * parameters the new operator knows and the connections of the ports it has (by name) are carried over.
 */
public abstract class ReplaceOperatorQuickFix extends AbstractQuickFix {

	private final Operator source;

	public ReplaceOperatorQuickFix(Operator source, String i18nKey) {
		super(5, false, i18nKey);
		this.source = source;
	}

	public Operator getSource() {
		return source;
	}

	/**
	 * The class of the operator replacing the source.
	 */
	public abstract Class<? extends Operator> getTarget();

	@Override
	public void apply() {
		ExecutionUnit unit = source.getExecutionUnit();
		if (unit == null) {
			return;
		}
		Operator target;
		try {
			target = OperatorService.createOperator(getTarget());
		} catch (OperatorCreationException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot create the replacing operator " + getTarget().getName(), e);
			return;
		}

		Parameters parameters = source.getParameters();
		for (String key : parameters.getKeys()) {
			if (parameters.isSpecified(key) && target.getParameters().getKeys().contains(key)) {
				try {
					target.setParameter(key, parameters.getParameter(key));
				} catch (UndefinedParameterError e) {
					// not set: the new operator keeps its default
				}
			}
		}

		// The connections are read before the source is removed, which disconnects its ports.
		Map<String, OutputPort> inputs = new HashMap<>();
		for (InputPort inputPort : source.getInputPorts().getAllPorts()) {
			if (inputPort.isConnected()) {
				inputs.put(inputPort.getName(), inputPort.getSource());
			}
		}
		Map<String, InputPort> outputs = new HashMap<>();
		for (OutputPort outputPort : source.getOutputPorts().getAllPorts()) {
			if (outputPort.isConnected()) {
				outputs.put(outputPort.getName(), outputPort.getDestination());
			}
		}

		int index = unit.getOperators().indexOf(source);
		source.remove();
		unit.addOperator(target, index);

		for (Map.Entry<String, OutputPort> input : inputs.entrySet()) {
			if (Arrays.asList(target.getInputPorts().getPortNames()).contains(input.getKey())) {
				input.getValue().connectTo(target.getInputPorts().getPortByName(input.getKey()));
			}
		}
		for (Map.Entry<String, InputPort> output : outputs.entrySet()) {
			if (Arrays.asList(target.getOutputPorts().getPortNames()).contains(output.getKey())) {
				target.getOutputPorts().getPortByName(output.getKey()).connectTo(output.getValue());
			}
		}
	}
}
