// Stand-in for the host application: a product definition is not valid.
package com.solrevex.license;

public class InvalidProductException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidProductException(String message) {
		super(message);
	}
}
