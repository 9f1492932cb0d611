/*
 * FileSystemView with a single root taken from the VirtualFileSystem: default, home and root
 * directories all resolve to getRoot, and root checks compare absolute paths with it. Icons, names
 * and listings come from the files themselves, nothing is hidden, and createNewFolder creates
 * nothing.
 */
package eu.obsavo.io.wizard.steps.filechoosers;

import com.solrevex.gui.tools.SwingTools;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileSystemView;

public class VirtualFileSystemView extends FileSystemView {

	public static final ImageIcon BIG_FILE_IMAGE = SwingTools.createImage("plaf/document_empty_24.png");

	public static final ImageIcon BIG_FOLDER_IMAGE = SwingTools.createImage("plaf/folder_open_24.png");

	public static final ImageIcon SMALL_FILE_IMAGE = SwingTools.createImage("plaf/document_empty_16.png");

	public static final ImageIcon SMALL_FOLDER_IMAGE = SwingTools.createImage("plaf/folder_open_16.png");

	private VirtualFileSystem directoryService;

	@Override
	public File getDefaultDirectory() {
		return directoryService.getRoot();
	}

	@Override
	public File getParentDirectory(final File dir) {
		return super.getParentDirectory(dir);
	}

	@Override
	public Icon getSystemIcon(final File f) {
		// For a VirtualFile, isDirectory triggers the file system's isFile query the first time it
		// is asked.
		if (f.isDirectory()) {
			return SMALL_FOLDER_IMAGE;
		} else {
			return SMALL_FILE_IMAGE;
		}
	}

	@Override
	public String getSystemTypeDescription(final File f) {
		return f.getName();
	}

	public VirtualFileSystemView(final VirtualFileSystem aDirectoryService) {
		directoryService = aDirectoryService;
	}

	@Override
	public File createNewFolder(final File aContainingDir) throws IOException {
		return null;
	}

	@Override
	public File[] getRoots() {
		File[] arrFiles = new File[1];

		// Each call goes through getRoot, which with HDFSVirtualFileSystem also refreshes its root
		// prefix.
		arrFiles[0] = directoryService.getRoot();

		return arrFiles;
	}

	@Override
	public String getSystemDisplayName(final File f) {
		return f.getName();
	}

	@Override
	public boolean isFileSystem(final File f) {
		// Only the root counts as a file system object, by comparing absolute paths.
		if (f.getAbsolutePath().equals(directoryService.getRoot().getAbsolutePath())) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isFileSystemRoot(final File dir) {

		if (dir.getAbsolutePath().equals(directoryService.getRoot().getAbsolutePath())) {
			return true;
		}
		return false;

	}

	@Override
	public boolean isHiddenFile(final File f) {
		return false;
	}

	@Override
	public boolean isRoot(final File f) {
		File root = directoryService.getRoot();

		String rootName = root.getAbsolutePath();
		String fName = f.getAbsolutePath();
		return rootName.equals(fName);
	}

	@Override
	public File getHomeDirectory() {
		return directoryService.getRoot();
	}

	@Override
	public File[] getFiles(final File dir, final boolean useFileHiding) {
		// useFileHiding is ignored; after the first call, a VirtualFile answers from its cached
		// child list.
		File[] arrFiles = dir.listFiles();
		return arrFiles;
	}

}
