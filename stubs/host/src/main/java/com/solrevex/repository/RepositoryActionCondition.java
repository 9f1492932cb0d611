// Stand-in for the host application: decides whether a repository tree action applies to the selected entries.
package com.solrevex.repository;

import java.util.List;

public interface RepositoryActionCondition {

	boolean evaluateCondition(List<Entry> entries);
}
