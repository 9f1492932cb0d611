/*
 * Wraps an already-open HDFS input stream together with its HdfsFileStatus so it can travel as a
 * FileObject. The constructor takes the display name from the last component of the HDFS path and
 * copies path, size and modification time into the object's annotations. Length and toString both
 * read from that same status. The data can only be reached through openStream, because getFile
 * always fails.
 */
package eu.obsavo.io.hdfs;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.tools.Tools;

import eu.obsavo.datahandler.mapreducehdfs.HdfsFileStatus;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.Map;

import org.apache.hadoop.fs.Path;

public class HdfsInputStreamFileObject extends FileObject {

    private final transient InputStream inputStream; // inputStream can't be serialized -> mark specially

    private final HdfsFileStatus hdfsFileStatus;
    private final String fileName;


    public static final class HdfsFileAnnotations {
        public static final String PATH = "Path";
        public static final String SIZE = "Size";
        public static final String MODIFIED = "Modified";

        /**
         * Values are written as decimal strings, so a size of 2048 becomes "2048". Map.of rejects
         * null, so a status without an HDFS path makes this call throw.
         */
        public static Map<String, String> getHdfsAnnotations(HdfsFileStatus fileStatus) {
            return Map.of(
                    PATH, fileStatus.getHdfsPath(),
                    SIZE, Long.toString(fileStatus.getSize()),
                    MODIFIED, Long.toString(fileStatus.getLastModified())
            );
        }

    }

    public HdfsInputStreamFileObject(final InputStream inputStream, final HdfsFileStatus hdfsFileStatus) {
        this.inputStream = inputStream;
        this.hdfsFileStatus = hdfsFileStatus;
        // Hadoop's Path.getName keeps only the final component, so "/data/in/a.csv" gives "a.csv".
        this.fileName = new Path(hdfsFileStatus.getHdfsPath()).getName();

        getAnnotations().putAll(HdfsFileAnnotations.getHdfsAnnotations(hdfsFileStatus));
    }

    public HdfsFileStatus getHdfsFileStatus() {
        return hdfsFileStatus;
    }

    @Override
    public InputStream openStream() throws OperatorException {
        // Returns the instance given to the constructor on every call, not a fresh stream. On a
        // deserialized copy the transient field is null.
        return inputStream;
    }

    @Override
    public File getFile() throws OperatorException {
        // There is no local file for HDFS content, so callers that need a java.io.File get a
        // UserError instead.
        throw new UserError(null, "hdfs_openfile");
    }

    @Override
    public long getLength() throws OperatorException {
        return hdfsFileStatus.getSize();
    }

    @Override
    public String getName() {
        return fileName;
    }

    @Override
    public String toResultString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.format("Path: %s%n", hdfsFileStatus.getHdfsPath()));

        // Directories get the literal text "directory" instead of a size line.
        if(hdfsFileStatus.isFile()) {
            sb.append(String.format("Size: %s%n", Tools.formatSizeInBytes(hdfsFileStatus.getSize())));
        } else {
            sb.append("directory");
        }

        return sb.toString();
    }

    /**
     * Serialization replacement: this object itself is written, the transient inputStream is not serialized.
     */
    protected Object writeReplace() throws ObjectStreamException{
        return this;
    }

}
