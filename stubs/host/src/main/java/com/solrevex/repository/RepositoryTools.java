// Stand-in for the host application: helpers over repositories.
package com.solrevex.repository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class RepositoryTools {

	/** Orders repositories by name, ignoring case. */
	public static final Comparator<Repository> REPOSITORY_COMPARATOR =
			Comparator.comparing(Repository::getName, String.CASE_INSENSITIVE_ORDER);

	private RepositoryTools() {
	}

	/** The connection entries in the repository's connections folder. */
	public static List<ConnectionEntry> getConnections(Repository repository) throws RepositoryException {
		List<ConnectionEntry> connections = new ArrayList<>();
		if (!repository.supportsConnections()) {
			return connections;
		}
		for (Folder folder : repository.getSubfolders()) {
			if (folder.isSpecialConnectionsFolder()) {
				for (DataEntry entry : folder.getDataEntries()) {
					if (entry instanceof ConnectionEntry) {
						connections.add((ConnectionEntry) entry);
					}
				}
			}
		}
		return connections;
	}
}
