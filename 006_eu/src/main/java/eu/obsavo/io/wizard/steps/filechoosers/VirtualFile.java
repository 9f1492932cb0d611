/*
 * Represents a path in a VirtualFileSystem. The queries a file chooser makes (name, existence,
 * type, children, parent, timestamp, size) are passed to the file system once, and each answer is
 * kept in a field for the life of the object. Permission checks and create or delete requests
 * return true without touching any storage. getCanonicalFile returns the object itself, so no
 * local file system lookup happens.
 */
package eu.obsavo.io.wizard.steps.filechoosers;

import java.io.File;
import java.io.IOException;

public class VirtualFile extends File {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a serialized copy carries no file system to ask.
	 */
	transient VirtualFileSystem directoryService = null;
	String name = null;

	@Override
	public String getName() {
		if (name == null) {
			name = directoryService.getName(this);
		}
		return name;
	}

	public VirtualFile(final String pathname, final VirtualFileSystem directoryService) {
		super(pathname);

		this.directoryService = directoryService;
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public int compareTo(final File pathname) {
		return super.compareTo(pathname);
	}

	@Override
	public boolean createNewFile() throws IOException {
		return true;
	}

	@Override
	public boolean delete() {
		return true;
	}

	Boolean exists = null;

	@Override
	public boolean exists() {
		if (exists == null) {
			exists = directoryService.exist(this);
		}
		return exists;
	}

	Boolean file = null;

	@Override
	public boolean isDirectory() {

		// isFile and isDirectory share this one cached answer, so the file system is asked once
		// for both.
		if (file == null) {
			file = directoryService.isFile(this);
		}

		return !(file);
	}

	@Override
	public boolean isFile() {
		if (file == null) {
			file = directoryService.isFile(this);
		}
		return (file);
	}

	String[] list = null;
	long listTime = 0;

	@Override
	public String[] list() {
		if (list == null) {
			list = directoryService.list(this);
		}
		return list;
	}

	@Override
	public File getCanonicalFile() throws IOException {
		return this;
	}

	File[] listFileContent = null;

	@Override
	public File[] listFiles() {
		if (listFileContent == null) {
			String[] names = list();
			if (names == null) {
				return null;
			}
			int count = names.length;
			File[] children = new File[count];

			for (int i = 0; i < count; i++) {
				// Children come from the file system's cache, so the same path yields the same
				// VirtualFile, with its cached values, across listings.
				children[i] = directoryService.getFileFromCache(names[i]);
			}

			listFileContent = children;
		}
		return listFileContent;
	}

	File parent = null;
	long parentTime = 0;

	@Override
	public File getParentFile() {
		if (parent == null) {
			// A null parent, as returned for the root, is not remembered, so the root asks again
			// on every call.
			parent = directoryService.getParent(this);
		}

		return parent;
	}

	Long lastModified = null;

	@Override
	public long lastModified() {
		if (lastModified == null) {
			lastModified = directoryService.getLastModified(this);
		}
		// the file system returns null if the value could not be determined
		return lastModified == null ? 0L : lastModified;
	}

	Long length = null;

	@Override
	public long length() {
		if (length == null) {
			length = directoryService.getLength(this);
		}
		// As with lastModified, a missing value is reported as 0.
		return length == null ? 0L : length;
	}

	@Override
	public String getPath() {
		// Should return the path used for creating the object
		return super.getPath();
	}
}
