// Stand-in for the host application: one parameter of a connection configuration.
// Minimal, completed by the repository/connections part (host-surface.md §6).
package com.solrevex.connection.configuration;

public interface ConfigurationParameter {

	String getValue();

	boolean isEnabled();

	/** Whether the value comes from a value provider (injected) rather than being written in. */
	boolean isInjected();
}
