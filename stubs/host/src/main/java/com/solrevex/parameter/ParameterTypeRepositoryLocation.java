// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/** A repository location parameter (the location as text). */
public class ParameterTypeRepositoryLocation extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final boolean allowEntries;
	private final boolean allowFolders;

	public ParameterTypeRepositoryLocation(String key, String description, boolean allowEntries, boolean allowDirectories,
			boolean allowAbsoluteEntries, boolean optional, boolean enforceValidRepositoryEntryName, boolean onlyWriteableLocations) {
		super(key, description, optional);
		this.allowEntries = allowEntries;
		this.allowFolders = allowDirectories;
	}

	public boolean isAllowEntries() {
		return allowEntries;
	}

	public boolean isAllowFolders() {
		return allowFolders;
	}
}
