// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/** A directory path parameter. */
public class ParameterTypeDirectory extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeDirectory(String key, String description, boolean optional) {
		super(key, description, optional);
	}
}
