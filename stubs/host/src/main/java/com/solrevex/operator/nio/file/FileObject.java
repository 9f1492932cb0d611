// Stand-in for the host application: a file passed between operators (on disk, in a repository or a stream).
package com.solrevex.operator.nio.file;

import com.solrevex.operator.AbstractIOObject;
import com.solrevex.operator.OperatorException;

import java.io.File;
import java.io.InputStream;

public abstract class FileObject extends AbstractIOObject {

	private static final long serialVersionUID = 1L;

	/** A new stream over the content; the caller closes it. */
	public abstract InputStream openStream() throws OperatorException;

	/** The content as a file on disk. */
	public abstract File getFile() throws OperatorException;

	/** The content's size in bytes. */
	public abstract long getLength() throws OperatorException;

	public String toResultString() {
		return getName();
	}
}
