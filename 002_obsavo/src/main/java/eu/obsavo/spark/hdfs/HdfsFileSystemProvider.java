/*
 * Returns the Hadoop FileSystem for a configuration through FileSystem.get, wrapped in a
 * serializable object that callers receive by injection.
 */
package eu.obsavo.spark.hdfs;

import java.io.IOException;
import java.io.Serializable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;

public class HdfsFileSystemProvider implements Serializable {
	public FileSystem getFs(Configuration sc) throws IOException {
		return FileSystem.get(sc);
	}
}
