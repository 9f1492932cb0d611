// Stand-in for the host application: a file filter by extensions (folders always pass).
package com.solrevex.gui.tools;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

public class SimpleFileFilter extends FileFilter {

	private final String description;
	private final String[] extensions;

	/** extensions with or without the dot; id is the host's filter number (unused here). */
	public SimpleFileFilter(String description, String[] extensions, int id) {
		this.description = description;
		this.extensions = extensions;
	}

	@Override
	public boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		}
		String name = file.getName().toLowerCase(Locale.ROOT);
		for (String extension : extensions) {
			String e = extension.toLowerCase(Locale.ROOT);
			if (name.endsWith(e.startsWith(".") ? e : "." + e)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
