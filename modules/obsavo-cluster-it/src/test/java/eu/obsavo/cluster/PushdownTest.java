package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The pushdown operators on the local cluster: their inner processes run in Spark on the mini YARN with the host
 * stand-in's classes from its installation folder, the partition results travelling with the cluster's Kryo.
 */
class PushdownTest {

    /** multi-node-pushdown.xml: six rows in two random partitions of three, passed on by the inner process. */
    @Test
    void multiNodePushdownReturnsEveryRowWithItsPartition() throws Exception {
        List<String> rows = ProcessRun.onCluster("/multi-node-pushdown.xml").result(1);
        assertEquals("ExampleSet (6 examples, 2 regular attributes, 1 special attributes)", rows.get(0));
        TreeMap<String, String> partitionById = new TreeMap<>();
        for (String row : rows.subList(1, 7)) {
            partitionById.put(row.substring(0, row.indexOf(',')), row.substring(row.lastIndexOf('=') + 1));
        }
        assertEquals(List.of("id=1", "id=2", "id=3", "id=4", "id=5", "id=6"), List.copyOf(partitionById.keySet()), rows.toString());
        assertEquals("{0=3, 1=3}", partitionById.values().stream()
                .collect(Collectors.groupingBy(p -> p, TreeMap::new, Collectors.counting())).toString(), rows.toString());
    }

    /** loop-hdfs.xml: the two files of a folder, each passed on by the inner process, no errors. */
    @Test
    void loopHdfsRunsTheProcessOncePerFile() throws Exception {
        ProcessRun run = ProcessRun.onCluster("/loop-hdfs.xml");
        String files = run.result(1).get(0);
        assertTrue(files.startsWith("Collection of 2 objects: [") && files.contains("-000000_0,") && files.endsWith("-000000_0_copy_1]"), files);
        assertEquals("IOTable Table (0x2) [file, error]", run.result(2).get(0));
    }
}
