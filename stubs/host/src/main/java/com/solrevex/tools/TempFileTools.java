// Stand-in for the host application: temporary files in the JVM's temp dir.
package com.solrevex.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class TempFileTools {

	private TempFileTools() {}

	/**
	 * A new empty temp file.
	 *
	 * @param deleteOnExit whether it is deleted when the JVM ends
	 */
	public static Path createTempFile(String prefix, String suffix, boolean deleteOnExit) throws IOException {
		Path file = Files.createTempFile(prefix, suffix == null || suffix.startsWith(".") ? suffix : "." + suffix);
		if (deleteOnExit) {
			file.toFile().deleteOnExit();
		}
		return file;
	}
}
