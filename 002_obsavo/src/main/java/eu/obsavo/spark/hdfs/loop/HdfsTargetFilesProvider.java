/*
 * Builds the list of file paths that a loop job runs over. When no HDFS path is set, the caller's
 * input file array is returned as it is. Otherwise the directory is listed, either recursively or
 * not, and each entry is checked against the modification-time and name filters. Only regular
 * files are kept, returned as full path strings.
 */
package eu.obsavo.spark.hdfs.loop;

import com.google.common.base.Strings;

import eu.obsavo.spark.InputParams;
import eu.obsavo.spark.hdfs.FileStatusModificationDateMatcher;
import eu.obsavo.spark.hdfs.FileStatusNameMatcher;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;

public class HdfsTargetFilesProvider implements Serializable {
    public String[] getTargetHdfsFiles(InputParams inputParams, FileSystem hdfs) throws IOException {
        if (Strings.isNullOrEmpty(inputParams.loop_hdfsPath)) {
            // just return mapped list
            return inputParams.loop_inputFiles;
        }

        // A null recursive flag counts as false.
        List<FileStatus> files = inputParams.loop_recursive != null && inputParams.loop_recursive
                ? getFilesRecursive(inputParams, hdfs)
                : getFilesNonRecursive(inputParams, hdfs);

        // Non-recursive listings also return directories, and this step drops them.
        return files.stream().filter(FileStatus::isFile).map(f -> f.getPath().toString()).toArray(String[]::new);

    }

    private static List<FileStatus> getFilesNonRecursive(InputParams inputParams, FileSystem hdfs) throws IOException {
        // With a name filter, the directory is listed through a glob built by toGlob; without one,
        // every direct child is listed.
        FileStatus[] files = Strings.isNullOrEmpty(inputParams.loop_filter)
                ? hdfs.listStatus(new Path(inputParams.loop_hdfsPath))
                : hdfs.globStatus(new Path(toGlob(inputParams.loop_hdfsPath, inputParams.loop_filter)));
        // A null listing is treated as no files.
        if (files == null) {
            return new ArrayList<>();
        }
        return Arrays.stream(files).filter(getFilter(inputParams))
                .collect(Collectors.toList());
    }

    private static List<FileStatus> getFilesRecursive(InputParams inputParams, FileSystem hdfs) throws IOException {
        // Passing true makes listFiles descend into subdirectories. The name filter then sees only
        // each file's own name, not the names of its folders.
        RemoteIterator<LocatedFileStatus> iterator = hdfs.listFiles(new Path(inputParams.loop_hdfsPath), true);
        Predicate<FileStatus> filter = getFilter(inputParams);
        List<FileStatus> files = new ArrayList<>();
        while (iterator.hasNext()) {
            LocatedFileStatus file = iterator.next();
            if (filter.test(file)) {
                files.add(file);
            }
        }
        return files;
    }

    @Nonnull
    private static Predicate<FileStatus> getFilter(@Nonnull InputParams inputParams) {
        // A file passes only when both the time predicate and the name predicate accept it.
        return getModificationTimeFilter(inputParams).and(getFileNameFilter(inputParams));
    }

    @Nonnull
	private static Predicate<FileStatus> getFileNameFilter(@Nonnull InputParams inputParams) {
		// Only null maps to alwaysTrue here; an empty string reaches FileStatusNameMatcher, which
		// also accepts every file for it.
		return inputParams.loop_filter == null ? alwaysTrue() : new FileStatusNameMatcher(inputParams.loop_filter);
	}

	@Nonnull
	private static Predicate<FileStatus> getModificationTimeFilter(@Nonnull InputParams inputParams) {
		return inputParams.loopFilterModificationTimeFrom == null ? alwaysTrue() : new FileStatusModificationDateMatcher(inputParams.loopFilterModificationTimeFrom);
	}

	private static String toGlob(String path, String filter) {
        String glob = Path.getPathWithoutSchemeAndAuthority(new Path(path)).toString();
        if (!glob.endsWith("/")) {
            glob+="/";
        }
        return glob+filter;
    }


		/**
     * Get a Predicate that always evaluates to true.
     */
    public static <T> Predicate<T> alwaysTrue() {
        return t -> true;
    }
}
