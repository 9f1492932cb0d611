// Stand-in for the host application: a repository folder.
package com.solrevex.repository;

import java.util.List;

public interface Folder extends Entry {

	List<Folder> getSubfolders() throws RepositoryException;

	List<DataEntry> getDataEntries() throws RepositoryException;

	/** Re-reads the folder's content (entries changed outside this process become visible). */
	void refresh() throws RepositoryException;

	/** True for the folder that holds a repository's connections ("Connections" at its root). */
	boolean isSpecialConnectionsFolder();
}
