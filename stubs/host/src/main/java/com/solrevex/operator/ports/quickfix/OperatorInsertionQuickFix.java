// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.quickfix;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.LogService;

/** Inserts a new operator in front of an input port: source to its first input, its first output here. */
public abstract class OperatorInsertionQuickFix extends AbstractQuickFix {

	private final InputPort inputPort;

	public OperatorInsertionQuickFix(String i18nKey, Object[] args, int rating, InputPort inputPort) {
		super(rating, false, i18nKey, args);
		this.inputPort = inputPort;
	}

	public abstract Operator createOperator() throws OperatorCreationException;

	@Override
	public void apply() {
		try {
			Operator newOperator = createOperator();
			if (newOperator == null) {
				return;
			}
			ExecutionUnit unit = inputPort.getPorts().getOwner().getConnectionContext();
			unit.addOperator(newOperator);
			OutputPort source = inputPort.getSource();
			if (source != null && newOperator.getInputPorts().getNumberOfPorts() > 0) {
				source.connectTo(newOperator.getInputPorts().getPortByIndex(0));
			}
			if (newOperator.getOutputPorts().getNumberOfPorts() > 0) {
				newOperator.getOutputPorts().getPortByIndex(0).connectTo(inputPort);
			}
		} catch (OperatorCreationException e) {
			LogService.getRoot().warning("Cannot insert operator: " + e.getMessage());
		}
	}
}
