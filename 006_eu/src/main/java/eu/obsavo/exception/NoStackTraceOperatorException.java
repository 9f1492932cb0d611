/*
 * An OperatorException whose getStackTrace returns an empty array. Its three constructors pass
 * their arguments straight to the matching OperatorException constructors.
 */
package eu.obsavo.exception;

import com.solrevex.operator.OperatorException;

public class NoStackTraceOperatorException extends OperatorException {

	private static final long serialVersionUID = -1692253712781680327L;

	public NoStackTraceOperatorException(String message) {
		super(message);
	}

	public NoStackTraceOperatorException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoStackTraceOperatorException(String errorKey, Throwable cause, Object... arguments) {
		super(errorKey, cause, arguments);
	}

	/**
	 * A new zero-length array is returned on each call, so anything reading the trace through
	 * getStackTrace sees no frames.
	 */
	@Override
	public StackTraceElement[] getStackTrace() {
		return new StackTraceElement[0];
	}
}
