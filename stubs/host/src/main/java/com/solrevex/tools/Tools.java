// Stand-in for the host application: small text, format and resource helpers.
package com.solrevex.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Tools {

	private static final List<ResourceSource> RESOURCE_SOURCES = new CopyOnWriteArrayList<>();

	private Tools() {}

	public static String getLineSeparator() {
		return System.lineSeparator();
	}

	/** Milliseconds as "1h 2m 3s" (or "123 ms" below a second). */
	public static String formatDuration(long millis) {
		if (millis < 1000) {
			return millis + " ms";
		}
		long s = millis / 1000;
		long h = s / 3600;
		long m = s % 3600 / 60;
		s = s % 60;
		return (h > 0 ? h + "h " : "") + (h > 0 || m > 0 ? m + "m " : "") + s + "s";
	}

	public static String formatSizeInBytes(long bytes) {
		String[] units = { "B", "kB", "MB", "GB", "TB", "PB" };
		double size = bytes;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + " B" : String.format(Locale.ENGLISH, "%.1f %s", size, units[unit]);
	}

	/** Reads the whole text and closes the reader. */
	public static String readTextFile(InputStreamReader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader in = new BufferedReader(reader)) {
			char[] buf = new char[8192];
			int n;
			while ((n = in.read(buf)) >= 0) {
				sb.append(buf, 0, n);
			}
		}
		return sb.toString();
	}

	/** Undoes the masking of a separator: "\|" becomes "|" and "\\" becomes "\". */
	public static String unmask(char maskedChar, String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length() && (text.charAt(i + 1) == maskedChar || text.charAt(i + 1) == '\\')) {
				c = text.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** Makes the resources (i18n bundles) of the source's class loader visible to the host, before the others. */
	public static void prependResourceSource(ResourceSource source) {
		RESOURCE_SOURCES.add(0, source);
	}

	/** The class loaders the host searches for resources, most recent first. */
	public static List<ResourceSource> getResourceSources() {
		return RESOURCE_SOURCES;
	}
}
