package eu.obsavo.datahandler.mapreducehdfs;

import java.io.Serializable;

/**
 * What HDFS tells about a file or directory: its path, size, modification time and kind. Plain values, so they
 * can be passed out of the Hadoop class loader.
 */
public class HdfsFileStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String hdfsPath;
	private final long size;
	private final long lastModified;
	private final boolean dir;

	public HdfsFileStatus(String hdfsPath, long size, long lastModified, boolean dir) {
		this.hdfsPath = hdfsPath;
		this.size = size;
		this.lastModified = lastModified;
		this.dir = dir;
	}

	public String getHdfsPath() {
		return hdfsPath;
	}

	/** Bytes (0 for directories). */
	public long getSize() {
		return size;
	}

	/** Milliseconds since the epoch. */
	public long getLastModified() {
		return lastModified;
	}

	public boolean isDir() {
		return dir;
	}

	public boolean isFile() {
		return !dir;
	}
}
