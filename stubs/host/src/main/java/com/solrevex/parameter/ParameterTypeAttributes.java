// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

import com.solrevex.operator.ports.InputPort;

/** Several attribute names joined by '|'; unset, the value is empty (no names). */
public class ParameterTypeAttributes extends ParameterTypeAttribute {

	private static final long serialVersionUID = 1L;

	public ParameterTypeAttributes(String key, String description, InputPort inPort, boolean optional, boolean expert) {
		super(key, description, inPort, optional, expert);
		setDefaultValue("");
	}
}
