/*
 * Base of the file systems the chooser browses: every query answers null or false by default, and
 * a subclass such as HDFSVirtualFileSystem overrides the queries it supports.
 */
package eu.obsavo.io.wizard.steps.filechoosers;

import java.io.File;

public class VirtualFileSystem {

	public File getFileFromCache(final String file) {
		return null;
	}

	public File getRoot() {
		return null;
	}

	public File getHome() {
		return null;
	}

	public String getName(final File f) {
		return null;
	}

	public boolean isTraversable(final File f) {
		return false;
	}

	public VirtualFile validateFile(final File f) {
		return null;
	}

	public boolean isFile(final File f) {
		return false;
	}

	public boolean exist(final File f) {
		return false;
	}

	/**
	 * The default null list makes VirtualFile.listFiles return null.
	 */
	public String[] list(final File f) {
		return null;
	}

	public File getParent(final File f) {
		return null;
	}

	public String getRealPath(final File f) {
		return null;
	}

	public File[] getFullPathToDir(final File dir) {
		return null;
	}

	public Long getLastModified(final File file) {
		return null;
	}

	public Long getLength(final File file) {
		return null;
	}

}
