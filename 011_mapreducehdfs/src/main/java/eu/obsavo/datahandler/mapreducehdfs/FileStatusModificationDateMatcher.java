/*
 * Filters HDFS file statuses by modification time: with no start instant every status passes,
 * otherwise only those modified at or after it.
 */
package eu.obsavo.datahandler.mapreducehdfs;

import java.time.Instant;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.hadoop.fs.FileStatus;

public class FileStatusModificationDateMatcher implements Predicate<FileStatus> {

    private final Predicate<FileStatus> condition;

    public FileStatusModificationDateMatcher(@Nullable Instant from) {
        if (from == null) {
            condition = x -> true;
        } else {
            long beginEpochMilli = from.toEpochMilli();
            // Compared in epoch milliseconds, as FileStatus reports them; a file modified exactly
            // at the start instant is kept.
            condition = x -> x.getModificationTime() >= beginEpochMilli;
        }
    }

    @Override
    public boolean test(FileStatus fileStatus) {
        return condition.test(fileStatus);
    }

}
