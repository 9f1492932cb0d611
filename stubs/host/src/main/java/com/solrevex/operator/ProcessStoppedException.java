// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

/** The process was stopped while the operator ran. */
public class ProcessStoppedException extends OperatorException {

	private static final long serialVersionUID = 1L;

	private final transient Operator operator;

	public ProcessStoppedException() {
		this(null);
	}

	public ProcessStoppedException(Operator operator) {
		super("Process stopped" + (operator == null ? "" : " in operator " + operator.getName()));
		this.operator = operator;
	}

	public Operator getOperator() {
		return operator;
	}
}
