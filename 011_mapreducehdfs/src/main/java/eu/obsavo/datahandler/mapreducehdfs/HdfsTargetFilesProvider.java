/*
 * Lists the files under an HDFS path and filters them by name glob and modification time.
 * getTargetHdfsFiles chooses a recursive or non-recursive listing. Both listings apply the same
 * combined predicate, and directories are removed at the end. The non-recursive listing passes a
 * name glob to globStatus and then applies it again as a predicate. The recursive listing walks
 * the tree with listFiles and tests each entry.
 */
package eu.obsavo.datahandler.mapreducehdfs;

import com.google.common.base.Strings;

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

    public HdfsTargetFilesProvider() {
    }

    public List<FileStatus> getTargetHdfsFiles(HdfsListFilesParameters listParams, FileSystem hdfs) throws IOException {
        List<FileStatus> files = listParams.isRecursive() ?
                getFilesRecursive(listParams, hdfs) : getFilesNonRecursive(listParams, hdfs);

        // Recursive listFiles returns only files, but the non-recursive listing can include
        // directories, which this step drops.
        return files.stream().filter(FileStatus::isFile).collect(Collectors.toList());
    }


    private static List<FileStatus> getFilesNonRecursive(HdfsListFilesParameters listParams, FileSystem hdfs)
            throws IOException {

        FileStatus[] files = Strings.isNullOrEmpty(listParams.getFilterName()) ?
                hdfs.listStatus(new Path(listParams.getPath().toString())) :
                hdfs.globStatus(new Path(toGlob(listParams.getPath().toString(), listParams.getFilterName())));

        // A null array from the file system is treated as an empty result instead of failing the
        // stream.
        return Arrays.stream(files == null ? new FileStatus[0] : files)
                .filter(getFilter(listParams))
                .collect(Collectors.toList());
    }

    private static List<FileStatus> getFilesRecursive(HdfsListFilesParameters listParams, FileSystem hdfs)
            throws IOException {
        RemoteIterator<LocatedFileStatus> iterator = hdfs.listFiles(new Path(listParams.getPath().toString()), true);
        Predicate<FileStatus> filter = getFilter(listParams);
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
    private static Predicate<FileStatus> getFilter(@Nonnull HdfsListFilesParameters listParams) {
        return getModificationTimeFilter(listParams).and(getFileNameFilter(listParams));
    }

    @Nonnull
    private static Predicate<FileStatus> getFileNameFilter(@Nonnull HdfsListFilesParameters listParams) {
        // Matching uses the file name only, so in recursive mode *.csv accepts matching files at
        // any depth.
        return listParams.getFilterName() == null ? alwaysTrue() :
                new FileStatusNameMatcher(listParams.getFilterName());
    }

    @Nonnull
    private static Predicate<FileStatus> getModificationTimeFilter(@Nonnull HdfsListFilesParameters listParams) {
        return listParams.getFilterModificationTimeFrom() == null ? alwaysTrue() :
                new FileStatusModificationDateMatcher(listParams.getFilterModificationTimeFrom());
    }

    private static String toGlob(String path, String filter) {
        String glob = Path.getPathWithoutSchemeAndAuthority(new Path(path)).toString();

        if (!glob.endsWith("/")) {
            glob += "/";
        }

        return glob + filter;
    }

    public static <T> Predicate<T> alwaysTrue() {
        return t -> true;
    }


}
