// Stand-in for the host application: a service is asked for that the current environment does not offer.
package com.solrevex.repository.internal.remote.exception;

public class NotYetSupportedServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotYetSupportedServiceException(String message) {
		super(message);
	}
}
