package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Spark model applier on the local cluster (spark-model-applier.xml): a linear regression learned in Spark on
 * rows of y = 2a - 3b + 1 scores four rows in Spark as Apply Model scores them in Hive, near -1, 3.5, 7 and -6
 * (the learner's gradient descent stops short of the exact plane).
 */
class SparkModelApplierTest {

    @Test
    void sparkPredictsAsHive() throws Exception {
        ProcessRun run = ProcessRun.onCluster("/spark-model-applier.xml");
        List<String> spark = run.result(1);
        List<String> hive = run.result(2);
        assertEquals("ExampleSet (4 examples, 2 regular attributes, 1 special attributes)", spark.get(0));
        double[] plane = { -1, 3.5, 7, -6 };
        for (int i = 0; i < plane.length; i++) {
            assertEquals(prefix(hive.get(i + 1)), prefix(spark.get(i + 1)));
            assertEquals(prediction(hive.get(i + 1)), prediction(spark.get(i + 1)), 1e-9, spark.get(i + 1));
            assertEquals(plane[i], prediction(spark.get(i + 1)), 0.2, spark.get(i + 1));
        }
    }

    private static String prefix(String row) {
        return row.substring(0, row.indexOf("prediction_y="));
    }

    private static double prediction(String row) {
        return Double.parseDouble(row.substring(row.indexOf("prediction_y=") + "prediction_y=".length()));
    }
}
