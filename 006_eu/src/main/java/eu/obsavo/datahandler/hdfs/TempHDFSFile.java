/*
 * Names a temporary HDFS file inside its own freshly named temporary directory, and builds every
 * path from that directory's paths. Nothing is created on HDFS here, and close hands cleanup to
 * the parent directory, so the file goes away together with it.
 */
package eu.obsavo.datahandler.hdfs;

import eu.obsavo.ObsavoNest;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;

/**
 * A not yet existing file on HDFS to be used as a temporary one.
 */
public class TempHDFSFile implements Closeable {

	private final MapReduceHDFSHandler mapReduceHDFSHandler;

	private final TempHDFSDirectory parent;
	private final String fileName;


	public TempHDFSFile(MapReduceHDFSHandler mapReduceHDFSHandler, boolean cleaning) {
		this(mapReduceHDFSHandler, cleaning, "");
	}


	public TempHDFSFile(MapReduceHDFSHandler mapReduceHDFSHandler, boolean cleaning, String postfix) {
		this.mapReduceHDFSHandler = mapReduceHDFSHandler;
		this.parent = new TempHDFSDirectory(mapReduceHDFSHandler, cleaning);
		// The name is the directory prefix, a random string and the postfix, so an empty postfix
		// gives just the prefix and random string.
		String tempFileName = TempHDFSDirectory.USER_DIRECTORY_PREFIX + ObsavoTools.getRandomString() + postfix;
		this.fileName = tempFileName;
	}


	public TempHDFSFile(HadoopContext context, ObsavoNest nest) {
		this(context, nest, "");
	}


	public TempHDFSFile(HadoopContext context, ObsavoNest nest, String postfix) {
		Objects.requireNonNull(context);
		this.mapReduceHDFSHandler = context.getMapReduceHDFSHandler();
		// This directory constructor also adds the directory's full path to the nest's list of
		// temporary user directories.
		this.parent = new TempHDFSDirectory(nest, context);
		this.fileName = ObsavoTools.getTempTableName(context) + postfix;
	}


	public String getFullPath(){
		return parent.getFullPath() + fileName;
	}


	/**
	 * The full path with the file system in front (for example "hdfs://namenode:8020/tmp/..."), as
	 * jobs running outside this client need it.
	 */
	public String getFullPathWithSpec() {
		String fullPath = getFullPath();
		String spec = mapReduceHDFSHandler.getFileSystemSpec();
		// The spec is prepended only when missing, so a path that already starts with it is not
		// doubled.
		return fullPath.startsWith(spec) ? fullPath : spec + fullPath;
	}


	public String getSubPath() {
		return parent.getSubDir() + fileName;
	}


	public String getFileName() {
		return fileName;
	}


	public void setPermission() throws IOException {
		// The leading "-" marks a plain file in the permission string, where the directory uses
		// "d".
		mapReduceHDFSHandler.setPermission(getSubPath(), "-" + TempHDFSDirectory.PERMISSIONS);
	}


	@Override
	public String toString(){
		return getFullPath();
	}


	public TempHDFSDirectory getParent() {
		return parent;
	}


	@Override
	public void close() {
		// Deleting happens only if the parent's cleaning flag is set; otherwise the file stays on
		// HDFS.
		parent.close();
	}

}
