// Stand-in for the host application: a product is registered twice.
package com.solrevex.license;

public class AlreadyRegisteredException extends Exception {

	private static final long serialVersionUID = 1L;

	public AlreadyRegisteredException(String message) {
		super(message);
	}
}
