// Stand-in for the host application: what a repository location is expected to point at.
package com.solrevex.repository;

public enum RepositoryLocationType {
	DATA_ENTRY, FOLDER, UNKNOWN
}
