// Stand-in for the host application: a repository location string or its parts are not valid.
package com.solrevex.repository;

import com.solrevex.operator.OperatorException;

/** An operator exception (operators let it through as one). */
public class MalformedRepositoryLocationException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public MalformedRepositoryLocationException(String message) {
		super(message);
	}
}
