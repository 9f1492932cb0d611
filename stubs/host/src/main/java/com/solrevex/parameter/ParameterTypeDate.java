// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/** A date parameter, kept as text. */
public class ParameterTypeDate extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeDate(String key, String description) {
		super(key, description, true);
	}
}
