// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

import com.solrevex.operator.ports.InputPort;

/** The name of an attribute of the example set arriving at an input port. */
public class ParameterTypeAttribute extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient InputPort inputPort;

	public ParameterTypeAttribute(String key, String description, InputPort inPort) {
		this(key, description, inPort, false);
	}

	public ParameterTypeAttribute(String key, String description, InputPort inPort, boolean optional) {
		super(key, description, optional);
		this.inputPort = inPort;
	}

	public ParameterTypeAttribute(String key, String description, InputPort inPort, boolean optional, boolean expert) {
		this(key, description, inPort, optional);
		setExpert(expert);
	}

	public InputPort getInputPort() {
		return inputPort;
	}
}
