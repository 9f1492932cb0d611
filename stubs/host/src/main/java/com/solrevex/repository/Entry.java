// Stand-in for the host application: an element of a repository (folder or data entry).
package com.solrevex.repository;

public interface Entry {

	String getName();

	RepositoryLocation getLocation();
}
