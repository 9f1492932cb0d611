package eu.obsavo.exception;

import com.solrevex.operator.OperatorException;

/**
 * This is a simple wrapper class to wrap {@link OperatorException}s to runtime exceptions.
 *
 */
public class RuntimeOperatorExceptionWrapper extends RuntimeException {

	private static final long serialVersionUID = -7195400147104431719L;

	/**
	 * Same object as getCause, kept with its type so callers can unwrap and rethrow the checked
	 * OperatorException without a cast.
	 */
	private OperatorException operatorException;

	public RuntimeOperatorExceptionWrapper(OperatorException operatorException) {
		super(operatorException);
		this.operatorException = operatorException;
	}

	public OperatorException getOperatorException() {
		return operatorException;
	}

}
