package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Spark learners and the split validation on the local cluster: one process (spark-learners.xml) run by
 * the launcher on the plug-in jar; each learner's Spark job runs on the mini YARN through the submit stand-in
 * and its model comes back to the client; the temporary tables, views and HDFS folders of the run, which its
 * Nest drops when it ends, are counted before and after it.
 */
class SparkLearnersTest {

    private static ProcessRun run;

    @BeforeAll
    static void runTheProcess() throws Exception {
        run = ProcessRun.onClusterListingTemporaries("/spark-learners.xml");
    }

    @Test
    void decisionTreeLearnsATree() {
        assertEquals("TreeModel learned from [regular: id, regular: a, regular: b, label: label]", run.result(1).get(0));
    }

    @Test
    void randomForestLearnsAForest() {
        assertEquals("ConfigurableRandomForestModel learned from [regular: id, regular: a, regular: b, label: label]",
                run.result(2).get(0));
    }

    /** The tree learned on one share and applied in Hive to the other is measured there. */
    @Test
    void splitValidationMeasuresTheModelOnTheTestShare() {
        assertEquals(2, run.result(3).size());
        assertEquals(true, run.result(3).get(0).startsWith("Collection of 1 objects: [accuracy: "), run.result(3).toString());
        assertEquals(true, run.result(3).get(1).startsWith("result 3 [1]: accuracy: "), run.result(3).toString());
    }

    /** The learners' uploads and outputs, the tables their input was written to and the split's views. */
    @Test
    void theRunLeavesNoTemporaries() {
        assertEquals(List.of(), run.temporariesLeft);
    }
}
