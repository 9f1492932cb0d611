package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Pig Script operator (pig-script.xml): Pig, from the Hadoop class loader, filters a Hive table in a MapReduce
 * job on the local cluster's YARN.
 */
class PigScriptTest {

    @Test
    void aPigFilterKeepsTheMatchingRows() throws Exception {
        assertEquals(List.of("ExampleSet (2 examples, 2 regular attributes, 0 special attributes)", "a=2, b=y", "a=3, b=x"),
                ProcessRun.onCluster("/pig-script.xml").result(1));
    }
}
