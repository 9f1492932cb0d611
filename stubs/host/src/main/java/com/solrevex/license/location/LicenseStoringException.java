// Stand-in for the host application: a licence cannot be stored.
package com.solrevex.license.location;

public class LicenseStoringException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseStoringException(String message) {
		super(message);
	}
}
