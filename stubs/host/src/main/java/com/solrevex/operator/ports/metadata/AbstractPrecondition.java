// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import java.util.List;

import com.solrevex.operator.ProcessSetupError.Severity;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.quickfix.QuickFix;

/** A precondition of one input port, adding its errors there. */
public abstract class AbstractPrecondition implements Precondition {

	private final InputPort inputPort;

	public AbstractPrecondition(InputPort inputPort) {
		this.inputPort = inputPort;
	}

	protected InputPort getInputPort() {
		return inputPort;
	}

	protected void createError(Severity severity, String i18nKey, Object... arguments) {
		inputPort.addError(new SimpleMetaDataError(severity, inputPort, i18nKey, arguments));
	}

	protected void createError(Severity severity, List<? extends QuickFix> fixes, String i18nKey, Object... arguments) {
		inputPort.addError(new SimpleMetaDataError(severity, inputPort, fixes, i18nKey, arguments));
	}

	@Override
	public void assumeSatisfied() {
		inputPort.receiveMD(getExpectedMetaData());
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
