// Stand-in for the host application: a repository whose content is versioned (local folder or project).
package com.solrevex.repository.versioned;

import com.solrevex.repository.Repository;

public interface NewVersionedRepository extends Repository {
}
