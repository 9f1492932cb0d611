/*
 * Chooses a partition count. A positive explicit parameter is returned unchanged; otherwise the
 * count is one per file, capped at SPARK_CONCURRENCY, e.g. 5000 files give 1000 and 0 files give
 * 1.
 */
package eu.obsavo.spark.hdfs.loop;

import java.io.Serializable;

public class PartitionsCalculator implements Serializable {

    static final int SPARK_CONCURRENCY = 1000;

    public int estimateNumberOfPartitions(final int fileCount, final Integer parameter) {
        // use parameter for partition count, if specified properly
        if (parameter != null && parameter > 0) {
            return parameter;
        } else {
            if (fileCount == 0) {
                return 1;
            }
            return Math.min(fileCount, SPARK_CONCURRENCY);
        }
    }
}
