package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The connection test on the local cluster (connection-test.xml through the launcher): the Quick Test and the
 * integration suite without the PySpark tests pass, with MapReduce (the staging directory, the import job) on YARN.
 * A test a suite leaves out is DISABLED in it; two apply to neither here: the KDC (no Kerberos) and PySpark (none
 * on the cluster).
 */
class ConnectionTestTest {

    private static final Set<String> NOT_APPLYING = Set.of("KDC connection", "PySpark Tests");

    @Test
    void theWholeSuiteButPySparkPassesOnTheLocalCluster() throws Exception {
        ProcessRun run = ProcessRun.onCluster("/connection-test.xml");
        List<String> quick = run.result(1);
        List<String> integration = run.result(2);
        assertEquals(32, quick.size(), quick.toString());
        for (String row : quick.subList(1, quick.size())) {
            String test = row.substring("Test=".length(), row.indexOf(", TestResult="));
            String other = integration.stream().filter(r -> r.startsWith("Test=" + test + ", ")).findFirst().orElseThrow();
            if (NOT_APPLYING.contains(test)) {
                assertEquals("Test=" + test + ", TestResult=DISABLED", row);
                assertEquals(row, other);
            } else {
                assertTrue(Stream.of(row, other).allMatch(r -> r.endsWith("=SUCCESS") || r.endsWith("=DISABLED"))
                        && (row.endsWith("=SUCCESS") || other.endsWith("=SUCCESS")), row + " / " + other);
            }
        }
    }
}
