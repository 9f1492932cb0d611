// Stand-in for the host application: no entry exists at a repository location.
package com.solrevex.repository;

public class RepositoryEntryNotFoundException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public RepositoryEntryNotFoundException(RepositoryLocation location) {
		super("No entry at " + location);
	}
}
