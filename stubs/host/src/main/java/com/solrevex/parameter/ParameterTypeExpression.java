// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

import org.w3c.dom.Element;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.tools.XMLException;

/** An expression over the attributes arriving at an input port, kept as text. */
public abstract class ParameterTypeExpression extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private transient InputPort inPort;

	public ParameterTypeExpression(Element element) throws XMLException {
		super(element.getAttribute("key"), element.getAttribute("description"), true);
	}

	public ParameterTypeExpression(String key, String description, InputPort inPort, boolean optional) {
		super(key, description, optional);
		this.inPort = inPort;
	}

	public InputPort getInputPort() {
		return inPort;
	}
}
