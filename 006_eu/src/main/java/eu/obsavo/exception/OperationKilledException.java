/*
 * An unchecked exception that signals a cancelled operation. Each constructor records at most one
 * of a KillableOperation, an Operator or a job name, and builds its message from it. getName
 * prefers the operation, then the operator, and otherwise returns "Operation", so an instance
 * built from a job name alone also reports "Operation".
 */
package eu.obsavo.exception;

import com.solrevex.operator.Operator;

import eu.obsavo.KillableOperation;

/**
 * This exception used when the user clicks 'Stop' buttons on the UI to cancel a running operation.
 *
 */
public class OperationKilledException extends RuntimeException {

	private static final long serialVersionUID = -1626350433034204044L;

	private KillableOperation operation;
	private Operator operator;
	private String jobName;

	public OperationKilledException() {
		super("Operation has been killed.");
	}

	public OperationKilledException(KillableOperation operation) {
		super("'" + operation.getName() + "' has been killed.");
		this.operation = operation;
	}

	/**
	 * Keeps the generic message; the job name can only be read through getJobName.
	 */
	public OperationKilledException(String jobName) {
		super("Operation has been killed.");
		this.jobName = jobName;
	}

	public OperationKilledException(Operator operator) {
		super("'" + operator.getName() + "' has been killed.");
		this.operator = operator;
	}

	public String getName() {
		if (operation != null) {
			return operation.getName();
		}
		if (operator != null) {
			return operator.getName();
		}
		return "Operation";
	}

	public boolean hasOperator() {
		return operator != null;
	}

	public Operator getOperator() {
		return operator;
	}

	public String getJobName() {
		return jobName;
	}

}
