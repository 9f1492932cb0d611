// Stand-in for the host application: a versioned repository kept on a repository server (a project).
package com.solrevex.extension.remote.repository.versioned;

import com.solrevex.extension.remote.repository.remote.SolreVexServerConfiguration;
import com.solrevex.repository.versioned.NewVersionedRepository;
import com.solrevex.repository.versioned.VersionedRepositoryStatus;

public interface VersionedServerRepository extends NewVersionedRepository {

	SolreVexServerConfiguration getRMServerConfiguration();

	VersionedRepositoryStatus getStatus();
}
