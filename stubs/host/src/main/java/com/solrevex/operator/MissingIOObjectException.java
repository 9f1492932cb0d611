// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

/** An IOContainer holds no object of the class asked for. */
public class MissingIOObjectException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public MissingIOObjectException(Class<?> cls) {
		super("No object of class " + cls.getName());
	}
}
