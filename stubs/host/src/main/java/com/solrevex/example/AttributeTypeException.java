// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example;

/** A value does not fit the type or mapping of an attribute. */
public class AttributeTypeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AttributeTypeException(String message) {
		super(message);
	}
}
