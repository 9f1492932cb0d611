package eu.obsavo.tools;

import java.io.File;
import java.util.List;

/** File helpers. */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Whether the number of files at the given paths (a directory counted by the files directly in it) stays within
	 * the limit.
	 */
	public static boolean checkFileNumberLimit(List<String> paths, int limit) {
		long count = 0;
		for (String path : paths) {
			File file = new File(path);
			File[] children = file.isDirectory() ? file.listFiles(File::isFile) : null;
			count += children == null ? 1 : children.length;
			if (count > limit) {
				return false;
			}
		}
		return true;
	}
}
