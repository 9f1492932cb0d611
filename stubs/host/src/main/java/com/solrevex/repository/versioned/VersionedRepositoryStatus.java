// Stand-in for the host application: the state of a versioned repository, with listeners to its changes.
package com.solrevex.repository.versioned;

public interface VersionedRepositoryStatus {

	boolean isConnected();

	void addStatusListener(StatusListener listener);
}
