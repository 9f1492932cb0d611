// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import java.util.Arrays;

import com.solrevex.tools.I18N;

/**
 * An error the user can mend, with a numeric code or a text identifier and arguments. The message is
 * the I18N text "error.&lt;id&gt;.message" of the error bundle, else the identifier with its arguments.
 */
public class UserError extends OperatorException {

	private static final long serialVersionUID = 1L;

	private final int code;
	private final String errorIdentifier;
	private final Object[] arguments;
	private transient Operator operator;

	public UserError(Operator operator, int code, Object... arguments) {
		this(operator, null, code, arguments);
	}

	public UserError(Operator operator, Throwable cause, int code, Object... arguments) {
		super(getErrorMessage(String.valueOf(code), arguments), cause);
		this.operator = operator;
		this.code = code;
		this.errorIdentifier = String.valueOf(code);
		this.arguments = arguments;
	}

	public UserError(Operator operator, String errorId, Object... arguments) {
		this(operator, null, errorId, arguments);
	}

	public UserError(Operator operator, Throwable cause, String errorId, Object... arguments) {
		super(getErrorMessage(errorId, arguments), cause);
		this.operator = operator;
		this.code = -1;
		this.errorIdentifier = errorId;
		this.arguments = arguments;
	}

	public int getCode() {
		return code;
	}

	public String getErrorIdentifier() {
		return errorIdentifier;
	}

	public Object[] getArguments() {
		return arguments;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public static String getErrorMessage(int code, Object[] arguments) {
		return getErrorMessage(String.valueOf(code), arguments);
	}

	/** The I18N text for the error, else "id: arg1, arg2...". */
	public static String getErrorMessage(String errorId, Object[] arguments) {
		return getResourceString(errorId, "message", fallback(errorId, arguments), arguments);
	}

	/** The error bundle's text "error.&lt;id&gt;.&lt;key&gt;", else the given default. */
	public static String getResourceString(String errorId, String key, String deflt) {
		return getResourceString(errorId, key, deflt, new Object[0]);
	}

	private static String getResourceString(String errorId, String key, String deflt, Object[] arguments) {
		String text = I18N.getMessageOrNull(I18N.getErrorBundle(), "error." + errorId + "." + key, arguments);
		return text == null ? deflt : text;
	}

	private static String fallback(String errorId, Object[] arguments) {
		if (arguments == null || arguments.length == 0) {
			return errorId;
		}
		String args = Arrays.deepToString(arguments);
		return errorId + ": " + args.substring(1, args.length() - 1);
	}
}
