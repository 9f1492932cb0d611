// Stand-in for the host application: told when a versioned repository's status changes or a versioning operation starts.
package com.solrevex.repository.versioned;

import java.util.concurrent.CompletableFuture;

public interface StatusListener {

	enum VersioningOperation {
		COMMIT, PUSH, PULL
	}

	void statusChanged(NewVersionedRepository repository, VersionedRepositoryStatus newStatus);

	/** The future completes with true when the operation succeeded. */
	void versioningOperationWasStarted(NewVersionedRepository repository, VersioningOperation operation, CompletableFuture<Boolean> future);
}
