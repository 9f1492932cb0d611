// Stand-in for the host application: a repository, the root folder of its entries.
package com.solrevex.repository;

import com.solrevex.connection.ConnectionInformation;

public interface Repository extends Folder {

	String getIconName();

	boolean supportsConnections();

	/** The entry at the path ("/folder/name") in this repository, or null if there is none. */
	Entry locate(String path) throws RepositoryException;

	/** The binary entry at the path, created empty (with its folders) if it does not exist. */
	BinaryEntry getOrCreateBinaryEntry(String path) throws RepositoryException;

	/** Stores the connection at the path (its last part is the connection's name), replacing one stored there. */
	ConnectionEntry storeConnection(String path, ConnectionInformation connection) throws RepositoryException;
}
