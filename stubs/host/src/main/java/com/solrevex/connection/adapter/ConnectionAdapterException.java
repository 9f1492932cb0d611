// Stand-in for the host application: a connection cannot be turned into its adapter.
package com.solrevex.connection.adapter;

public class ConnectionAdapterException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionAdapterException(String message, Throwable cause) {
		super(message, cause);
	}
}
