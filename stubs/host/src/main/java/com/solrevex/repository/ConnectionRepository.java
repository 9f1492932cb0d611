// Stand-in for the host application: a repository reached over a connection (a server), which may be lost.
package com.solrevex.repository;

public interface ConnectionRepository extends Repository {

	boolean isConnected();

	void addConnectionListener(ConnectionListener listener);
}
