// Stand-in for the host application: a repository location string or its parts are not valid.
package com.solrevex.repository;

public class MalformedRepositoryLocationException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public MalformedRepositoryLocationException(String message) {
		super(message);
	}
}
