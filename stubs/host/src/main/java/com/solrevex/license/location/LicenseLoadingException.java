// Stand-in for the host application: licences cannot be loaded.
package com.solrevex.license.location;

public class LicenseLoadingException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseLoadingException(String message) {
		super(message);
	}
}
