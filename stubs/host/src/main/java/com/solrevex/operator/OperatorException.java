// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import java.text.MessageFormat;

/** An operator failed; the message says why. */
public class OperatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperatorException(String message) {
		super(message);
	}

	public OperatorException(String message, Throwable cause) {
		super(message, cause);
	}

	/** The message as MessageFormat pattern filled with the arguments. */
	public OperatorException(String message, Throwable cause, Object... arguments) {
		super(arguments == null || arguments.length == 0 || message == null ? message : MessageFormat.format(message, arguments), cause);
	}
}
