/*
 * Immutable summary of a file's storage: its total size, its largest block size and its number of
 * blocks. The values are exposed as public final fields and can be serialized.
 */
package eu.obsavo.datahandler.mapreducehdfs;

import java.io.Serializable;

public class FileReport implements Serializable {
	private static final long serialVersionUID = 1L;

	public final long totalSize;
	public final long maxBlockSize;
	public final int blockCount; // block count is limited to max integer value

	public FileReport(long totalSize, long maxBlockSize, int blockCount) {
		super();
		this.totalSize = totalSize;
		this.maxBlockSize = maxBlockSize;
		this.blockCount = blockCount;
	}

	@Override
	public String toString() {
		return FileReport.class.getSimpleName() + "(totalSize: " + totalSize + ", maxBlockSize: " + maxBlockSize + ", blockCount: " + blockCount + ")";
	}
}
