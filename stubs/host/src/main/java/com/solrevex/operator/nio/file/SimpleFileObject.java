// Stand-in for the host application: a file on disk passed between operators.
package com.solrevex.operator.nio.file;

import com.solrevex.operator.OperatorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class SimpleFileObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private final File file;

	public SimpleFileObject(File file) {
		this.file = file;
	}

	@Override
	public InputStream openStream() throws OperatorException {
		try {
			return Files.newInputStream(file.toPath());
		} catch (IOException e) {
			throw new OperatorException("Cannot read " + file + ": " + e.getMessage(), e);
		}
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public long getLength() {
		return file.length();
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String toResultString() {
		return "File " + file.getAbsolutePath();
	}

	@Override
	public String toString() {
		return file.getAbsolutePath();
	}
}
