// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

import org.w3c.dom.Element;

import com.solrevex.tools.XMLException;

/** A parameter type holding a single value (not a list or enumeration). */
public abstract class ParameterTypeSingle extends ParameterType {

	private static final long serialVersionUID = 1L;

	public ParameterTypeSingle(String key, String description) {
		super(key, description);
	}

	public ParameterTypeSingle(Element element) throws XMLException {
		super(element);
	}
}
