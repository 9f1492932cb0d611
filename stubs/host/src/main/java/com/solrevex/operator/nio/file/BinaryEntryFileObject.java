// Stand-in for the host application: the content of a binary repository entry passed between operators.
package com.solrevex.operator.nio.file;

import com.solrevex.operator.OperatorException;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.versioned.BasicBinaryEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class BinaryEntryFileObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private final String location;

	public BinaryEntryFileObject(RepositoryLocation location) {
		this.location = location.getAbsoluteLocation();
	}

	@Override
	public InputStream openStream() throws OperatorException {
		try {
			return Files.newInputStream(getFile().toPath());
		} catch (IOException e) {
			throw new OperatorException("Cannot read " + location + ": " + e.getMessage(), e);
		}
	}

	/** The file that keeps the entry's content. */
	@Override
	public File getFile() throws OperatorException {
		try {
			RepositoryLocation repositoryLocation = new RepositoryLocationBuilder()
					.withExpectedDataEntryType(BinaryEntry.class).buildFromAbsoluteLocation(location);
			BinaryEntry entry = repositoryLocation.locateData();
			if (!(entry instanceof BasicBinaryEntry)) {
				throw new OperatorException("No file at " + location);
			}
			BasicBinaryEntry basic = (BasicBinaryEntry) entry;
			return basic.getRepositoryAdapter().getRealPath(basic).toFile();
		} catch (RepositoryException e) {
			throw new OperatorException("Cannot read " + location + ": " + e.getMessage(), e);
		}
	}

	@Override
	public long getLength() throws OperatorException {
		return getFile().length();
	}

	@Override
	public String getName() {
		return location.substring(location.lastIndexOf('/') + 1);
	}

	@Override
	public String toResultString() {
		return "Repository entry " + location;
	}

	@Override
	public String toString() {
		return location;
	}
}
