// Stand-in for the host application: a folder of a repository on disk (a directory).
package com.solrevex.repository.versioned;

import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class BasicFolder implements Folder {

	private final NewFilesystemRepository repository;
	private final String[] parts;

	BasicFolder(NewFilesystemRepository repository, String[] parts) {
		this.repository = repository;
		this.parts = parts;
	}

	@Override
	public String getName() {
		return parts[parts.length - 1];
	}

	@Override
	public RepositoryLocation getLocation() {
		return repository.location(parts);
	}

	@Override
	public List<Folder> getSubfolders() throws RepositoryException {
		List<Folder> folders = new ArrayList<>();
		for (Path child : children()) {
			String name = child.getFileName().toString();
			if (Files.isDirectory(child) && !name.endsWith(NewFilesystemRepository.CONNECTION_FILES_SUFFIX)) {
				folders.add(new BasicFolder(repository, child(name)));
			}
		}
		return folders;
	}

	@Override
	public List<DataEntry> getDataEntries() throws RepositoryException {
		List<DataEntry> entries = new ArrayList<>();
		for (Path child : children()) {
			String name = child.getFileName().toString();
			if (!Files.isRegularFile(child)) {
				continue;
			}
			if (name.endsWith(NewFilesystemRepository.CONNECTION_SUFFIX)) {
				entries.add(new BasicConnectionEntry(repository,
						child(name.substring(0, name.length() - NewFilesystemRepository.CONNECTION_SUFFIX.length()))));
			} else {
				entries.add(new BasicBinaryEntry(repository, child(name)));
			}
		}
		return entries;
	}

	@Override
	public void refresh() {
		// nothing is cached
	}

	@Override
	public boolean isSpecialConnectionsFolder() {
		return parts.length == 1 && NewFilesystemRepository.CONNECTIONS_FOLDER.equals(parts[0]);
	}

	private List<Path> children() throws RepositoryException {
		Path dir = repository.resolve(parts);
		if (!Files.isDirectory(dir)) {
			return new ArrayList<>();
		}
		try (Stream<Path> list = Files.list(dir)) {
			return list.sorted().collect(Collectors.toList());
		} catch (IOException e) {
			throw new RepositoryException("Cannot read " + getLocation() + ": " + e.getMessage(), e);
		}
	}

	private String[] child(String name) {
		String[] child = Arrays.copyOf(parts, parts.length + 1);
		child[parts.length] = name;
		return child;
	}

	@Override
	public String toString() {
		return getLocation().toString();
	}
}
