package eu.obsavo.exception;

import eu.obsavo.datahandler.HadoopContext;

/**
 * This exception just extends the {@link ConnectionException} by suppressing its stacktrace.
 *
 */
public class NoStackTraceConnectionException extends ConnectionException {

	private static final long serialVersionUID = -7531598346895649693L;

	public NoStackTraceConnectionException(HadoopContext context, ErrorType type, String message, Throwable cause) {
		super(context, type, message, cause);
	}

	/**
	 * Always returns a new empty array, so anything reading frames through this method sees none.
	 * The cause keeps its own trace.
	 */
	@Override
	public StackTraceElement[] getStackTrace() {
		return new StackTraceElement[0];
	}
}
