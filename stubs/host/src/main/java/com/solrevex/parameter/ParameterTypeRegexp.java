// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/** A regular expression parameter. */
public class ParameterTypeRegexp extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeRegexp(String key, String description, String defaultValue) {
		super(key, description, defaultValue);
	}

	public ParameterTypeRegexp(String key, String description, boolean optional, boolean expert) {
		super(key, description, optional, expert);
	}
}
