// Stand-in for the host application: told when a repository is added to or removed from the RepositoryManager.
package com.solrevex.repository;

public interface RepositoryManagerListener {

	void repositoryWasAdded(Repository repository);

	void repositoryWasRemoved(Repository repository);
}
