package eu.obsavo.tools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/** Hashes that tell whether a set of files changed. */
public final class HashUtils {

	private HashUtils() {
	}

	/**
	 * A SHA-256 hex hash of the names, sizes and modification times of the files (in name order): it changes when a
	 * file is added, removed, replaced or modified, without reading the contents.
	 */
	public static String getHash(File... files) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			File[] sorted = files.clone();
			Arrays.sort(sorted, Comparator.comparing(File::getName));
			for (File f : sorted) {
				digest.update((f.getName() + "|" + f.length() + "|" + f.lastModified() + "\n").getBytes(StandardCharsets.UTF_8));
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
