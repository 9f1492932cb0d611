// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/** A password parameter (kept as plain text by the stand-in). */
public class ParameterTypePassword extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypePassword(String key, String description) {
		super(key, description, true);
		setExpert(false);
	}
}
