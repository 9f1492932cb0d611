// Stand-in for the host application: builds RepositoryLocations from an absolute location, path parts or a parent.
package com.solrevex.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RepositoryLocationBuilder {

	private Class<? extends DataEntry> expectedDataEntryType;
	private RepositoryLocationType locationType = RepositoryLocationType.UNKNOWN;

	/** The type locateData() expects at the location. */
	public RepositoryLocationBuilder withExpectedDataEntryType(Class<? extends DataEntry> type) {
		this.expectedDataEntryType = type;
		return this;
	}

	public RepositoryLocationBuilder withLocationType(RepositoryLocationType type) {
		this.locationType = type;
		return this;
	}

	/** From "//<repository>/<folder>/.../<name>". */
	public RepositoryLocation buildFromAbsoluteLocation(String absoluteLocation) throws MalformedRepositoryLocationException {
		if (absoluteLocation == null || !absoluteLocation.startsWith(RepositoryLocation.REPOSITORY_PREFIX)) {
			throw new MalformedRepositoryLocationException("Not an absolute repository location: " + absoluteLocation);
		}
		String rest = absoluteLocation.substring(RepositoryLocation.REPOSITORY_PREFIX.length());
		int slash = rest.indexOf(RepositoryLocation.SEPARATOR);
		String repository = slash < 0 ? rest : rest.substring(0, slash);
		String path = slash < 0 ? "" : rest.substring(slash + 1);
		return buildFromPathComponents(repository, split(path));
	}

	public RepositoryLocation buildFromPathComponents(String repositoryName, String[] pathComponents) throws MalformedRepositoryLocationException {
		if (repositoryName == null || repositoryName.isEmpty()) {
			throw new MalformedRepositoryLocationException("A repository location needs a repository name");
		}
		for (String component : pathComponents) {
			if (component == null || component.isEmpty() || component.indexOf(RepositoryLocation.SEPARATOR) >= 0
					|| ".".equals(component) || "..".equals(component)) {
				throw new MalformedRepositoryLocationException("Invalid path element '" + component + "' in " + Arrays.toString(pathComponents));
			}
		}
		return new RepositoryLocation(repositoryName, pathComponents.clone(), locationType, expectedDataEntryType);
	}

	/** The child (a name or a relative path "sub/name") of the parent folder location. */
	public RepositoryLocation buildFromParentLocation(RepositoryLocation parent, String child) throws MalformedRepositoryLocationException {
		List<String> components = new ArrayList<>(Arrays.asList(parent.getPathComponents()));
		components.addAll(Arrays.asList(split(child)));
		return buildFromPathComponents(parent.getRepositoryName(), components.toArray(new String[0]));
	}

	private static String[] split(String path) {
		return Arrays.stream(path.split(String.valueOf(RepositoryLocation.SEPARATOR))).filter(s -> !s.isEmpty()).toArray(String[]::new);
	}
}
