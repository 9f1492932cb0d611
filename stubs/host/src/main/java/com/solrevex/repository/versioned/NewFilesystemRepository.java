// Stand-in for the host application: a repository kept in a folder on disk.
// Folders are directories, binary entries are files, and a connection "<name>" is the XML file "<name>.conninfo"
// with its other files in the directory "<name>.conninfo.files". Nothing is cached: every call reads the disk.
package com.solrevex.repository.versioned;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class NewFilesystemRepository implements NewVersionedRepository {

	static final String CONNECTIONS_FOLDER = "Connections";
	static final String CONNECTION_SUFFIX = ".conninfo";
	static final String CONNECTION_FILES_SUFFIX = CONNECTION_SUFFIX + ".files";

	private final String name;
	private final Path root;

	public NewFilesystemRepository(String name, Path root) {
		this.name = name;
		this.root = root.toAbsolutePath();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public RepositoryLocation getLocation() {
		return location(new String[0]);
	}

	@Override
	public String getIconName() {
		return "folder.png";
	}

	@Override
	public boolean supportsConnections() {
		return true;
	}

	@Override
	public boolean isSpecialConnectionsFolder() {
		return false;
	}

	@Override
	public List<Folder> getSubfolders() throws RepositoryException {
		return new BasicFolder(this, new String[0]).getSubfolders();
	}

	@Override
	public List<DataEntry> getDataEntries() throws RepositoryException {
		return new BasicFolder(this, new String[0]).getDataEntries();
	}

	@Override
	public void refresh() {
		// nothing is cached
	}

	@Override
	public Entry locate(String path) throws RepositoryException {
		String[] parts = split(path);
		if (parts.length == 0) {
			return this;
		}
		Path file = resolve(parts);
		if (Files.isDirectory(file)) {
			return new BasicFolder(this, parts);
		}
		if (Files.isRegularFile(file)) {
			return new BasicBinaryEntry(this, parts);
		}
		if (Files.isRegularFile(file.resolveSibling(file.getFileName() + CONNECTION_SUFFIX))) {
			return new BasicConnectionEntry(this, parts);
		}
		return null;
	}

	@Override
	public BinaryEntry getOrCreateBinaryEntry(String path) throws RepositoryException {
		Entry entry = locate(path);
		if (entry instanceof BinaryEntry) {
			return (BinaryEntry) entry;
		}
		if (entry != null) {
			throw new RepositoryException("Not a binary entry: " + entry.getLocation());
		}
		String[] parts = split(path);
		try {
			Files.createDirectories(resolve(parts).getParent());
			Files.createFile(resolve(parts));
		} catch (IOException e) {
			throw new RepositoryException("Cannot create " + path + " in " + name + ": " + e.getMessage(), e);
		}
		return new BasicBinaryEntry(this, parts);
	}

	@Override
	public ConnectionEntry storeConnection(String path, ConnectionInformation connection) throws RepositoryException {
		String[] parts = split(path);
		if (parts.length == 0) {
			throw new RepositoryException("A connection needs a name");
		}
		BasicConnectionEntry entry = new BasicConnectionEntry(this, parts);
		entry.write(connection);
		return entry;
	}

	/** The file or directory holding the entry. */
	public Path getRealPath(Entry entry) {
		String path = entry.getLocation().getPath();
		Path file = resolve(split(path));
		return entry instanceof ConnectionEntry ? file.resolveSibling(file.getFileName() + CONNECTION_SUFFIX) : file;
	}

	Path resolve(String[] parts) {
		Path file = root;
		for (String part : parts) {
			file = file.resolve(part);
		}
		return file;
	}

	RepositoryLocation location(String[] parts) {
		try {
			return new RepositoryLocationBuilder().buildFromPathComponents(name, parts);
		} catch (MalformedRepositoryLocationException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	static String[] split(String path) {
		return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
	}

	@Override
	public String toString() {
		return name + " (" + root + ")";
	}
}
