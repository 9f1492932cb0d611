/*
 * Maps virtual File paths onto paths handed to a MapReduceHDFSHandler so that a Swing file chooser
 * can browse the remote tree. getRoot builds a root path from the platform's first file-system
 * root plus "RootDir" and records its absolute form in rootString. Every other method strips that
 * prefix to get the handler path, with an empty result becoming "/", and the handler's answers
 * flow back through VirtualFile objects. getFileFromCache keeps one VirtualFile per path string,
 * and those objects memoise what they are told. getRoot must run before any path conversion,
 * because rootString stays empty until then.
 */
package eu.obsavo.io.wizard.steps.filechoosers;

import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

/**
 * Implementation of {@link VirtualFileSystem} which uses a
 * {@link MapReduceHDFSHandler} to dictate the representation.
 */
public class HDFSVirtualFileSystem extends VirtualFileSystem {

	/**
	 * Keyed by the exact path string, so paths that differ only in spelling get separate
	 * VirtualFile instances with separate cached attributes.
	 */
	public HashMap<String, VirtualFile> files = new HashMap<String, VirtualFile>();

	@Override
	public VirtualFile getFileFromCache(final String file) {
		if (files.containsKey(file)) {
			return files.get(file);
		}

		VirtualFile f = new VirtualFile(file, this);

		files.put(file, f);

		return f;
	}

	private MapReduceHDFSHandler hdfsHandler = null;

	public HDFSVirtualFileSystem(final MapReduceHDFSHandler hdfsHandler) {
		this.hdfsHandler = hdfsHandler;
	}

	@Override
	public boolean exist(final File f) {
		VirtualFile vf = validateFile(f);
		// Example: with rootString "/RootDir", the file "/RootDir/data/x" becomes "/data/x", and
		// the root itself becomes "" and then "/".
		String hdfsPath = vf.getAbsolutePath().substring(rootString.length());

		if (hdfsPath.length() == 0) {
			hdfsPath += "/";
		}

		// A RuntimeException from the handler leaves this false, so a failed lookup reports the
		// path as missing.
		boolean exists = false;

		try {
			exists = hdfsHandler.exists(hdfsPath);
		} catch (RuntimeException ex) {
		}

		return exists;
	}

	@Override
	public File getHome() {
		return getRoot();
	}

	/**
	 * Absolute path of the root VirtualFile, set on each getRoot call; it is the prefix removed
	 * from or added to every path.
	 */
	String rootString = "";

	@Override
	public File getRoot() {
		// Uses the platform's default view, not the chooser's virtual view, so the virtual root
		// sits under a real local root such as "/" on Unix.
		String absoluteRoot = FileSystemView.getFileSystemView().getRoots()[0].getAbsolutePath();
		VirtualFile vf = getFileFromCache(absoluteRoot + File.separatorChar + "RootDir");
		rootString = vf.getAbsolutePath();
		return vf;
	}

	@Override
	public boolean isFile(final File f) {
		VirtualFile vf = validateFile(f);
		if (vf == null) {
			return false;
		}
		String hdfsPath = vf.getAbsolutePath().substring(rootString.length());

		if (hdfsPath.length() == 0) {
			hdfsPath += "/";
		}
		// A RuntimeException leaves this false, so the path is not treated as a plain file.
		boolean f1 = false;
		try {

			f1 = hdfsHandler.isFile(hdfsPath);

		} catch (RuntimeException ex) {

		}

		return f1;
	}

	@Override
	public String getName(final File f) {
		VirtualFile vf = validateFile(f);
		if (vf == null) {
			return "";
		}
		String hdfsPath = vf.getAbsolutePath().substring(rootString.length());

		if (hdfsPath.length() == 0) {
			return "HDFS Root";
		}

		// Splitting "/data/x" on the separator gives "", "data", "x", so the last segment "x" is
		// the name.
		String[] splittedName = hdfsPath.split("\\" + File.separatorChar);
		return splittedName[splittedName.length - 1];
	}

	@Override
	public boolean isTraversable(final File f) {
		VirtualFile vf = validateFile(f);
		boolean traversable = false;
		if (vf == null) {
			traversable = false;
		} else if (vf.isDirectory()) {
			traversable = true;
		}
		return traversable;
	}

	@Override
	public String[] list(final File f) {
		VirtualFile vf = validateFile(f);
		if (vf == null) {
			return new String[0];
		}
		try {

			String hdfsPath = vf.getAbsolutePath().substring(rootString.length());

			if (hdfsPath.length() == 0) {
				hdfsPath += "/";
			}
			// The handler is always given a path with a trailing slash, e.g. "/data" becomes
			// "/data/".
			if (!hdfsPath.endsWith("/")) {
				hdfsPath += "/";
			}

			String[] result = hdfsHandler.getRootFileAndDirListAsStringArray(hdfsPath);
			for (int i = 0; i < result.length; i++) {
				// Prefixing turns each handler entry back into a virtual path that
				// VirtualFile.listFiles can pass to getFileFromCache.
				result[i] = rootString + result[i];
			}

			return result;
		} catch (IOException ex) {
		} catch (RuntimeException ex) {
		}

		return new String[0];
	}

	@Override
	public VirtualFile validateFile(final File f) {
		if (f == null) {
			return null;
		}

		VirtualFile vf;

		if (f instanceof VirtualFile) {
			vf = (VirtualFile) f;
			return vf;
		}

		// A plain File is mapped through its absolute path to the shared cached VirtualFile, so
		// the same path string always yields the same instance.
		String absolutePath = f.getAbsolutePath();

		VirtualFile cached = getFileFromCache(absolutePath);

		return cached;
	}

	@Override
	public File getParent(final File f) {

		VirtualFile vf = validateFile(f);
		if (vf == null) {
			return null;
		}
		String hdfsPath = vf.getAbsolutePath().substring(rootString.length());

		if (hdfsPath.length() == 0) {
			hdfsPath += "/";
		}

		// The root has no parent, which stops upward navigation there.
		if (hdfsPath.equals("/")) {
			return null;
		}

		String[] splittedPath = hdfsPath.split("\\" + File.separatorChar);

		String parentPath = "";
		// Joins every non-empty segment except the last with "/" to form the parent path.
		for (int i = 0; i < splittedPath.length - 1; i++) {
			if (splittedPath[i].length() > 0) {
				parentPath = parentPath + "/" + splittedPath[i];
			}
		}

		// Example: "/data/x" yields "/data" and so "/RootDir/data"; "/data" yields "" and so the
		// root path itself.
		File parentFile = getFileFromCache(rootString + parentPath);

		return parentFile;
	}

	@Override
	public String getRealPath(final File f) {
		VirtualFile vf = validateFile(f);
		if (vf == null) {
			return null;
		}
		String hdfsPath = vf.getAbsolutePath().substring(rootString.length());

		if (hdfsPath.length() == 0) {
			hdfsPath += "/";
		}

		return hdfsPath;

	}

	@Override
	public File[] getFullPathToDir(final File dir) {
		// Calls getRoot, which also refreshes rootString before the prefix is cut below.
		if (dir.getAbsolutePath().equals(getRoot().getAbsolutePath())) {
			return null;
		}

		String dirPath = dir.getAbsolutePath().substring(rootString.length());

		String[] splittedDirPath = dirPath.split("\\" + File.separatorChar);

		String currentPath = rootString;

		List<File> returnArray = new ArrayList<File>();
		// Index 0 is the empty segment before the leading separator; e.g. "/data/x" produces
		// "/RootDir/data" then "/RootDir/data/x", used to fill the directory combo box.
		for (int i = 1; i < splittedDirPath.length; i++) {
			currentPath += File.separatorChar + splittedDirPath[i];
			returnArray.add(getFileFromCache(currentPath));
		}

		if (returnArray.size() == 0) {
			return null;
		}

		return returnArray.toArray(new File[0]);
	}

	@Override
	public Long getLastModified(final File file) {
		VirtualFile vf = validateFile(file);
		if (vf == null) {
			return null;
		}
		String hdfsPath = vf.getAbsolutePath().substring(rootString.length());

		if (hdfsPath.length() == 0) {
			hdfsPath += "/";
		}

		// IOException and RuntimeException from the handler both end in null, which VirtualFile
		// reports as 0.
		try {
			Long lastModified;
			lastModified = hdfsHandler.getLastModified(hdfsPath);
			return lastModified;
		} catch (IOException ex) {
			return null;
		} catch (RuntimeException ex) {

		}
		return null;

	}

	@Override
	public Long getLength(final File file) {
		VirtualFile vf = validateFile(file);
		if (vf == null) {
			return null;
		}
		String hdfsPath = vf.getAbsolutePath().substring(rootString.length());

		if (hdfsPath.length() == 0) {
			hdfsPath += "/";
		}

		try {
			Long length;
			length = hdfsHandler.getLength(hdfsPath);
			return length;
		} catch (IOException ex) {
			return null;
		} catch (RuntimeException ex) {
		}

		return null;

	}

}
