/*
 * A FileStatus predicate that accepts files modified at or after a given instant, or every file
 * when the instant is null.
 */
package eu.obsavo.spark.hdfs;

import java.time.Instant;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.hadoop.fs.FileStatus;

public class FileStatusModificationDateMatcher implements Predicate<FileStatus> {

	private final Predicate<FileStatus> condition;

	public FileStatusModificationDateMatcher(@Nullable Instant from) {
		if (from == null) {
			this.condition = x -> true;
		} else {
			// Converted once so that each test compares millisecond values; for example, a start
			// of 1000 ms rejects a file modified at 999 and accepts one modified at 1000.
			long beginEpochMilli = from.toEpochMilli();
			condition = x -> x.getModificationTime() >= beginEpochMilli;
		}
	}

	@Override
    public boolean test(FileStatus fileStatus) {
        return condition.test(fileStatus);
    }
}
