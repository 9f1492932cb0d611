// Stand-in for the host application: an XML document that does not have the expected content.
package com.solrevex.tools;

public class XMLException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLException(String message) {
		super(message);
	}

	public XMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
