// Stand-in for the host application: the entry at a repository location is not of the expected type.
package com.solrevex.repository;

public class RepositoryEntryWrongTypeException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public RepositoryEntryWrongTypeException(RepositoryLocation location, String expectedType, String actualType) {
		super("Entry " + location + " is of type " + actualType + ", expected " + expectedType);
	}
}
