package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The connection test on the local cluster (connection-test.xml through the launcher): the Hive, HDFS, UDF,
 * Spark and distributed-cache tests pass (the last scores the uploaded Iris data with model_skeleton).
 */
class ConnectionTestTest {

    @Test
    void integrationTestsPassOnTheLocalCluster() throws Exception {
        List<String> rows = ProcessRun.onCluster("/connection-test.xml").result(1);
        for (String test : new String[] { "Hive connection", "HDFS upload", "Hive load data", "SQL query (aggregation)",
                "Spark job", "Hive export", "UDF query", "Distributed Cache", "UDAF query", "Job kill" }) {
            assertTrue(rows.contains("Test=" + test + ", TestResult=SUCCESS"), test + ": " + rows);
        }
        assertTrue(rows.contains("Test=KDC connection, TestResult=DISABLED"), rows.toString());
    }
}
