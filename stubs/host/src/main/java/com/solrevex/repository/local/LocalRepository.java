// Stand-in for the host application: a repository of the older local kind (the stand-in's local repository is a
// NewFilesystemRepository; nothing here implements this type).
package com.solrevex.repository.local;

import com.solrevex.repository.Repository;

public interface LocalRepository extends Repository {
}
