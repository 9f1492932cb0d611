// Stand-in for the host application: the address of a repository entry, "//<repository>/<folder>/.../<name>".
package com.solrevex.repository;

import java.util.Arrays;

public class RepositoryLocation {

	public static final char SEPARATOR = '/';
	public static final String REPOSITORY_PREFIX = "//";

	private final String repositoryName;
	private final String[] path;
	private final RepositoryLocationType locationType;
	private final Class<? extends DataEntry> expectedDataEntryType;

	RepositoryLocation(String repositoryName, String[] path, RepositoryLocationType locationType,
			Class<? extends DataEntry> expectedDataEntryType) {
		this.repositoryName = repositoryName;
		this.path = path;
		this.locationType = locationType;
		this.expectedDataEntryType = expectedDataEntryType;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	/** The last path element; the repository name for the repository's root. */
	public String getName() {
		return path.length == 0 ? repositoryName : path[path.length - 1];
	}

	/** The path inside the repository, "/folder/name" ("/" for the root). */
	public String getPath() {
		return SEPARATOR + String.join(String.valueOf(SEPARATOR), path);
	}

	String[] getPathComponents() {
		return path.clone();
	}

	public String getAbsoluteLocation() {
		return REPOSITORY_PREFIX + repositoryName + getPath();
	}

	public RepositoryLocationType getLocationType() {
		return locationType;
	}

	public Repository getRepository() throws RepositoryException {
		return RepositoryManager.getInstance(null).getRepository(repositoryName);
	}

	/** The enclosing folder's location, null for a repository's root. */
	public RepositoryLocation parent() {
		if (path.length == 0) {
			return null;
		}
		return new RepositoryLocation(repositoryName, Arrays.copyOf(path, path.length - 1), RepositoryLocationType.FOLDER, null);
	}

	/**
	 * The data entry here, null if there is none; an entry of another type than the expected one
	 * (see RepositoryLocationBuilder) is an error.
	 */
	@SuppressWarnings("unchecked")
	public <T extends DataEntry> T locateData() throws RepositoryException {
		Class<? extends DataEntry> type = expectedDataEntryType == null ? DataEntry.class : expectedDataEntryType;
		return (T) RepositoryManager.getInstance(null).locateData(getRepository(), getPath(), type, false, false);
	}

	/** The folder here, null if there is none. */
	public Folder locateFolder() throws RepositoryException {
		Entry entry = getRepository().locate(getPath());
		return entry instanceof Folder ? (Folder) entry : null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RepositoryLocation && getAbsoluteLocation().equals(((RepositoryLocation) o).getAbsoluteLocation());
	}

	@Override
	public int hashCode() {
		return getAbsoluteLocation().hashCode();
	}

	@Override
	public String toString() {
		return getAbsoluteLocation();
	}
}
