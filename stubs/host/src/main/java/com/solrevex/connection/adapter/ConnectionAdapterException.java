// Stand-in for the host application: a connection cannot be turned into its adapter.
package com.solrevex.connection.adapter;

import com.solrevex.tools.config.ConfigurationException;

/** A configuration problem (callers handle it as one). */
public class ConnectionAdapterException extends ConfigurationException {

	private static final long serialVersionUID = 1L;

	public ConnectionAdapterException(String message, Throwable cause) {
		super(message, cause);
	}
}
