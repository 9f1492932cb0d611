// Stand-in for the host application: a zip archive on disk passed between operators.
package com.solrevex.operator.nio.file.compression;

import com.solrevex.operator.nio.file.SimpleFileObject;

import java.io.File;

public class ZipFileObject extends SimpleFileObject {

	private static final long serialVersionUID = 1L;

	public ZipFileObject(File file) {
		super(file);
	}
}
