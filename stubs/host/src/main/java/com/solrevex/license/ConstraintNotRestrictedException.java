// Stand-in for the host application: a licence does not restrict a constraint.
package com.solrevex.license;

public class ConstraintNotRestrictedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConstraintNotRestrictedException(String message) {
		super(message);
	}
}
