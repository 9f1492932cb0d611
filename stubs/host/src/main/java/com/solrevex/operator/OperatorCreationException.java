// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

/** An operator could not be created. */
public class OperatorCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int INSTANTIATION_ERROR = 0;
	public static final int ILLEGAL_ACCESS_ERROR = 1;
	public static final int NO_CONSTRUCTOR_ERROR = 2;
	public static final int CONSTRUCTION_ERROR = 3;
	public static final int NO_DESCRIPTION_ERROR = 4;

	private final int code;

	public OperatorCreationException(int code, String operatorName, Throwable cause) {
		super("Cannot create operator" + (operatorName == null ? "" : " '" + operatorName + "'") + " (code " + code + ")"
				+ (cause == null ? "" : ": " + cause), cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
