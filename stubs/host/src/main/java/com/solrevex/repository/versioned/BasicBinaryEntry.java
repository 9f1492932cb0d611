// Stand-in for the host application: a binary entry of a repository on disk (a file).
package com.solrevex.repository.versioned;

import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class BasicBinaryEntry implements BinaryEntry {

	private final NewFilesystemRepository repository;
	private String[] parts;

	BasicBinaryEntry(NewFilesystemRepository repository, String[] parts) {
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

	/** The file's last modification time in milliseconds. */
	public long getDate() {
		return file().lastModified();
	}

	/** The content's size in bytes. */
	public long getSize() {
		return file().length();
	}

	/** The repository that keeps the entry's file (see NewFilesystemRepository.getRealPath). */
	public NewFilesystemRepository getRepositoryAdapter() {
		return repository;
	}

	@Override
	public OutputStream openOutputStream() throws RepositoryException {
		try {
			return Files.newOutputStream(repository.resolve(parts));
		} catch (IOException e) {
			throw new RepositoryException("Cannot write " + getLocation() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void delete() throws RepositoryException {
		try {
			Files.deleteIfExists(repository.resolve(parts));
		} catch (IOException e) {
			throw new RepositoryException("Cannot delete " + getLocation() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void rename(String newName) throws RepositoryException {
		String[] renamed = parts.clone();
		renamed[renamed.length - 1] = newName;
		Path target = repository.resolve(renamed);
		if (Files.exists(target)) {
			throw new RepositoryException("Cannot rename " + getLocation() + ": " + newName + " exists");
		}
		try {
			Files.move(repository.resolve(parts), target);
		} catch (IOException e) {
			throw new RepositoryException("Cannot rename " + getLocation() + ": " + e.getMessage(), e);
		}
		parts = renamed;
	}

	private File file() {
		return repository.resolve(parts).toFile();
	}

	@Override
	public String toString() {
		return getLocation().toString();
	}
}
