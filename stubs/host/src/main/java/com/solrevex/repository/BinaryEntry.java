// Stand-in for the host application: a repository entry holding a file as it is (any content).
package com.solrevex.repository;

import java.io.OutputStream;

public interface BinaryEntry extends DataEntry {

	/** Replaces the content; the entry is written when the stream is closed. */
	OutputStream openOutputStream() throws RepositoryException;

	void delete() throws RepositoryException;

	/** Renames the entry within its folder. */
	void rename(String newName) throws RepositoryException;
}
