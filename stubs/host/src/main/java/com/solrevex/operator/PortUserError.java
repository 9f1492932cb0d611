// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import com.solrevex.operator.ports.Port;

/** A user error at a port: data missing or of the wrong type. */
public class PortUserError extends UserError {

	private static final long serialVersionUID = 1L;

	private final transient Port port;
	private Class<?> expectedType;
	private Class<?> actualType;

	public PortUserError(Port port, int code, Object... arguments) {
		super(port.getPorts() == null || port.getPorts().getOwner() == null ? null : port.getPorts().getOwner().getOperator(), code, arguments);
		this.port = port;
	}

	public Port getPort() {
		return port;
	}

	public Class<?> getExpectedType() {
		return expectedType;
	}

	public void setExpectedType(Class<?> expectedType) {
		this.expectedType = expectedType;
	}

	public Class<?> getActualType() {
		return actualType;
	}

	public void setActualType(Class<?> actualType) {
		this.actualType = actualType;
	}
}
