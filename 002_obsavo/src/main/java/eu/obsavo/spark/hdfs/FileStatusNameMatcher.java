/*
 * A FileStatus predicate that accepts files whose last path component matches a Hadoop glob, or
 * every file when the filter is null or empty.
 */
package eu.obsavo.spark.hdfs;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.GlobPattern;

public class FileStatusNameMatcher implements Predicate<FileStatus> {

	private final Predicate<FileStatus> condition;

	public FileStatusNameMatcher(@Nullable String filter) {
		if (filter == null || filter.isEmpty()) {
			condition = x -> true;
		} else {
			GlobPattern pattern = new GlobPattern(filter);
			// Only the file name is matched, so the filter *.csv accepts /data/a.csv because its
			// name is a.csv.
			condition = x -> pattern.matches(x.getPath().getName());
		}
	}

	@Override
    public boolean test(FileStatus fileStatus) {
        return condition.test(fileStatus);
    }
}
